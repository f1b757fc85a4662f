package eu.alvavan.zonescan.install;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.resources2.ViewIds;
import app.selection.SelectionManager;

import eu.alvavan.common.android.model.db.helper.DatabaseManager;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;
import ch.qos.logback.core.android.AndroidContextUtil;
import ch.qos.logback.core.joran.spi.JoranException;

import host.cloud.CloudServer;

import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** What the screen tests share: the cloud stand-in behind the app's settings, and the app's teardown. */
final class AppScreens {

    private AppScreens() {
    }

    /** Starts the cloud stand-in and points the app's server, tile, firmware and log-descriptor settings at it. */
    static CloudServer startCloud(Context context, File folder) throws IOException {
        CloudServer server = new CloudServer(folder);
        String base = server.getBaseUrl();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("server.address", base)
                .putString("map.tile.server", base)
                .putString("firmware.desc.url", base + "firmware/firmware-desc.xml")
                .putString("log.descriptor.url", base + "debug_descriptor/AlphaSystemLogsDefinitions.json")
                .commit();
        return server;
    }

    /** Runs the main looper until the condition holds: the app's tasks and loaders finish on other threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /** The project list of the screen, once its loader has shown the one project it holds. */
    static RecyclerView projectList(Activity activity) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(ViewIds.recycler_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1
                && list.findViewHolderForAdapterPosition(0) != null);
        return list;
    }

    /** The log goes to this test app's files dir, as on a device (logback keeps the first app's). */
    static void logToThisApp() throws JoranException {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        context.reset();
        new AndroidContextUtil().setupProperties(context);
        new ContextInitializer(context).autoConfig();
    }

    /** FileProvider keeps the paths of the first app that shared a file; this test's app has others. */
    static void forgetSharedPaths() throws ReflectiveOperationException {
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
    }

    /** The handler ZSIApplication installs and the database it opens outlive the test app, so they go with it. */
    static void dropApplication() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(null);
        DatabaseManager.getInstance().getDb().close();
        for (Class<?> c : new Class<?>[] {SelectionManager.class, DatabaseManager.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }
}
