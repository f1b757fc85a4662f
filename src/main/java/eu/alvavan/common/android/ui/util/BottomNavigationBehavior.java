/*
 * Slides the attached view out downward and back in by animating translationY while a vertical
 * nested scroll runs. onStartNestedScroll accepts only scrolls with a vertical axis and stores the
 * view height as the slide distance. onNestedPreScroll sums the scroll deltas in one direction. It
 * hides the view once the sum exceeds the view height and shows it once the sum falls below minus
 * the height.
 */
package eu.alvavan.common.android.ui.util;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

/**
 * Hides the bottom navigation view when scrolling down
 * and shows it again when scrolling up.
 */
public class BottomNavigationBehavior extends CoordinatorLayout.Behavior<View> {

    private static final Interpolator INTERPOLATOR = new FastOutSlowInInterpolator();

    /**
     * Slide distance in pixels, refreshed from the view height at each nested scroll start.
     */
    private int translationHeight;
    /**
     * Remembers the last requested state, so hide and show each run only once per direction
     * change.
     */
    private boolean hidden = false;
    private int scrollOffset = 0;

    public BottomNavigationBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void hide(View child) {
        // The animation always starts from 0 rather than the current position and lasts 300 ms.
        ObjectAnimator animator = ObjectAnimator.ofFloat(child, "translationY", 0, translationHeight);
        animator.setDuration(300);
        animator.setInterpolator(INTERPOLATOR);
        animator.start();
    }

    private void show(View child) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(child, "translationY", translationHeight, 0);
        animator.setDuration(300);
        animator.setInterpolator(INTERPOLATOR);
        animator.start();
    }

    @Override
    public void onNestedPreScroll(@NonNull CoordinatorLayout coordinatorLayout,
                                  @NonNull View child, @NonNull View target,
                                  int dx, int dy, @NonNull int[] consumed, int type) {


        // A change of direction resets the running sum, so only continuous scrolling in one
        // direction counts. E.g. with a 56 px view, deltas 30 and 30 give 60 and hide it; a
        // following -10 resets the sum to 0 and then makes it -10.
        if ((dy > 0 && scrollOffset < 0) || (dy < 0 && scrollOffset > 0)) {
            scrollOffset = 0;
        }

        scrollOffset +=dy;
        if (!hidden && scrollOffset > child.getHeight()) {
            hide(child);
            hidden = true;
        } else if (hidden && scrollOffset < -child.getHeight()) {
            show(child);
            hidden = false;
        }

    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout,
                                       @NonNull View child, @NonNull View directTargetChild,
                                       @NonNull View target, int axes, int type) {

        translationHeight = child.getHeight();

        return (axes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

}
