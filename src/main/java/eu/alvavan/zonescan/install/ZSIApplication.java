/*
 * Sets up process-wide state when the app starts: the mapsforge graphic factory, a device info log
 * entry, the SelectionManager with its stored project, and a default handler for uncaught
 * exceptions. That handler lets the base ExceptionHandler run, then opens ExceptionHandlerActivity
 * in a new task and ends the process with exit code 1.
 */
package eu.alvavan.zonescan.install;

import android.content.Intent;

import androidx.multidex.MultiDexApplication;

import app.selection.SelectionManager;
import app.util.AppUtils;

import eu.alvavan.common.android.ui.exception.ExceptionHandler;
import eu.alvavan.common.android.ui.exception.ExceptionHandlerActivity;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application class used by Zonescan Installation App.
 */
public class ZSIApplication extends MultiDexApplication {

    private Logger logger;

    @Override
    public void onCreate() {
        super.onCreate();
        // The logger must exist before initClientModel and the exception handler run, because both
        // use it.
        logger = LoggerFactory.getLogger(ZSIApplication.class);
        // Mapsforge needs this factory instance before any map graphics are created.
        AndroidGraphicFactory.createInstance(this);
        AppUtils.logDeviceInfo(getApplicationContext());
        initClientModel();
        Thread.setDefaultUncaughtExceptionHandler(
                new ExceptionHandler(logger, false) {
                    @Override
                    public void uncaughtException(Thread t, Throwable e) {
                        super.uncaughtException(t, e);
                        Intent intent = new Intent(ZSIApplication.this, ExceptionHandlerActivity.class);
                        // NEW_TASK is required because the activity is started from the
                        // application context rather than from an activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ZSIApplication.this.startActivity(intent);
                        // The process ends right after the start request, so the crashed state
                        // does not keep running.
                        System.exit(1);
                    }
                }
        );

    }

    /**
     * Set up and initialise the {@link SelectionManager}.
     */
    private void initClientModel() {
        // init2 must run before getInstance is used here to reload the stored project.
        SelectionManager.init2(this);
        SelectionManager.getInstance().loadStoredProject();
        logger.info("Client Model initialized.");
    }

}
