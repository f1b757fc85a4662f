/*
 * Sets a single ImageView as the whole content view, then posts onSplashFinished to the main
 * looper with a one-second delay. Subclasses supply the image and decide which screen follows.
 */
package core.common.app.client.ui.setup;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import app.ui.base.BaseActivity;

/**
 * Start screen: shows the splash image for a moment, then hands over to the subclass, which opens
 * the next screen.
 */
public abstract class BaseSplashActivity extends BaseActivity {

    /** How long the image stays before onSplashFinished, in milliseconds. */
    private static final long SPLASH_DURATION = 1000;

    /**
     * The drawable id shown full screen; onCreate reads it once.
     */
    public abstract int getSplashImageRes();

    /**
     * Runs on the main thread, called by the delayed post set up in onCreate.
     */
    public abstract void onSplashFinished();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView image = new ImageView(this);
        image.setImageResource(getSplashImageRes());
        // No layout file is used; the image is the entire screen.
        setContentView(image);
        // Posted, so the subclass's onCreate has run before the next screen is chosen.
        new Handler(Looper.getMainLooper()).postDelayed(this::onSplashFinished, SPLASH_DURATION);
    }
}
