/*
 * Holds one interface through which a screen drives its own action bar view across inflation,
 * attachment, pause and resume.
 */
package app.nav;

import android.view.View;

/**
 * A custom action bar view that a screen shows while it is in front: the screen inflates
 * getLayoutId() as the action bar, hands the view to attachView and passes on its pause and resume.
 */
public interface PauseResumeHandler {

    int getLayoutId();

    void attachView(View view);

    void onPause();

    void onResume();
}
