/*
 * Draws tap-target overlays that highlight a toolbar menu item, a given view, or the whole screen,
 * with a title and description read from string resources. The setters return the helper, so a
 * dismiss listener and the tap-tint flag can be chained before calling one of the public show
 * methods. Menu and view tips share one styling path. The full-screen tip builds its own target
 * with the same styling but always turns tinting off. Every overlay reports its dismissal to the
 * dismiss listener when one is set.
 */
package app.ui.showcase;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;

import app.resources2.AppColors;
import app.resources2.ViewIds;

import org.slf4j.LoggerFactory;

public class ShowcaseHelper {

    public interface DismissListener {
        void onDismissed();
    }

    private Activity activity;

    private DismissListener dismissListener;

    /**
     * Passed to tintTarget for menu and view highlights only; showTip does not read it.
     */
    private boolean closeOnTap = true;

    private org.slf4j.Logger logger = LoggerFactory.getLogger(ShowcaseHelper.class);

    public ShowcaseHelper(Activity activity) {
        this.activity = activity;
    }

    private void showMenuHighlight(int menu, int menuItemId, String title,
                                   String desc) {
        Toolbar toolbar = (Toolbar) activity.findViewById(ViewIds.toolbar);
        if (toolbar == null) {
            logger.error("no toolbar for the activity!");
            return;
        }

        // Clearing the menu and inflating the given one makes the item's view exist in the toolbar
        // before it is looked up. The view can still be null, and showViewHighlight then logs and
        // returns.
        toolbar.getMenu().clear();
        toolbar.inflateMenu(menu);

        View actionOverFlow = toolbar.findViewById(menuItemId);

        showViewHighlight(actionOverFlow, title, desc);


    }

    private void showViewHighlight(View view, String title, String description) {

        if(view==null) {
            logger.error("view cannot be null!");
            return;
        }

        TapTarget targetView = TapTarget.forView(
                view,
                title, description);


        targetView.outerCircleColor(AppColors.colorPrimaryDark);
        targetView.outerCircleAlpha(0.75f);
        targetView.targetCircleColor(AppColors.white);
        targetView.titleTextSize(40);
        targetView.titleTextColor(AppColors.white);
        targetView.descriptionTextSize(20);
        targetView.descriptionTextColor(AppColors.white);
        targetView.textColor(AppColors.white);
        targetView.textTypeface(Typeface.DEFAULT_BOLD);
        targetView.dimColor(AppColors.black);
        targetView.drawShadow(true);

        // Cancelable lets a tap outside the target dismiss the overlay.
        targetView.cancelable(true);
        targetView.tintTarget(closeOnTap);
        targetView.transparentTarget(false);
        targetView.targetRadius(20);

        TapTargetView.showFor(activity, targetView, new TapTargetView.Listener() {
            @Override
            public void onTargetDismissed(TapTargetView view, boolean byUser) {

                // The listener field is read at dismissal time, so a listener set after showing
                // still gets the call. It fires whether or not the user caused the dismissal.
                super.onTargetDismissed(view, byUser);

                if (dismissListener != null) {
                    dismissListener.onDismissed();
                }
            }
        });


    }

    public ShowcaseHelper setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
        return this;
    }


    public ShowcaseHelper setCloseOnTap(boolean closeOnTap) {
        this.closeOnTap = closeOnTap;
        return this;
    }

    public void showMenuTip(int menu, int menuItemId, int titleResId) {
        // Menu tips carry only a title; the description is an empty string.
        showMenuHighlight(menu, menuItemId, activity.getString(titleResId), "");
    }

    public void showTip(int titleResId, int descResId) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The target bounds cover the full display: a 1080 by 1920 pixel screen gives Rect(0, 0,
        // 1080, 1920).
        Rect rect = new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);

        TapTarget targetView = TapTarget.forBounds(rect, activity.getString(titleResId), activity.getString(descResId));
        targetView.outerCircleColor(AppColors.colorPrimaryDark);
        targetView.outerCircleAlpha(0.75f);
        targetView.targetCircleColor(AppColors.white);
        targetView.titleTextSize(40);
        targetView.titleTextColor(AppColors.white);
        targetView.descriptionTextSize(20);
        targetView.descriptionTextColor(AppColors.white);
        targetView.textColor(AppColors.white);
        targetView.textTypeface(Typeface.DEFAULT_BOLD);
        targetView.dimColor(AppColors.black);
        targetView.drawShadow(true);
        targetView.cancelable(true);
        targetView.tintTarget(false);
        targetView.transparentTarget(false);
        targetView.targetRadius(20);

        TapTargetView.showFor(activity, targetView, new TapTargetView.Listener() {
            @Override
            public void onTargetDismissed(TapTargetView view, boolean byUser) {

                super.onTargetDismissed(view, byUser);

                if (dismissListener != null) {
                    dismissListener.onDismissed();
                }
            }
        });

    }

    public void showViewTip(View view, int titleResId, int descResId) {
        // If the view is null, the error is logged and no overlay is shown.
        showViewHighlight(view, activity.getString(titleResId), activity.getString(descResId));
    }


}
