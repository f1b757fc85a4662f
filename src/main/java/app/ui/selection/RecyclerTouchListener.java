/*
 * Turns touches on a RecyclerView into item click and long-click callbacks. Every event passed to
 * onInterceptTouchEvent also goes to a GestureDetector: a completed single tap reports onItemClick
 * for the child under the event, and a long press reports onItemLongClick from the detector's own
 * callback. Intercepting always returns false, so the RecyclerView keeps scrolling and its
 * children still receive their touches.
 */
package app.ui.selection;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

    private GestureDetector gestureDetector;
    private OnItemClickListener listener;

    RecyclerTouchListener(Context context, final RecyclerView recycleView, final OnItemClickListener listener) {

        this.listener = listener;

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes gestureDetector.onTouchEvent report the tap-up event, which
                // is what triggers onItemClick in onInterceptTouchEvent.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // The child is looked up at the press location; a long press on empty space
                // produces no callback.
                View child = recycleView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && listener != null) {
                    listener.onItemLongClick(child, recycleView.getChildPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView recycleView, @NonNull MotionEvent event) {

        View child = recycleView.findChildViewUnder(event.getX(), event.getY());

        if (child != null && listener != null && gestureDetector.onTouchEvent(event)) {
            listener.onItemClick(child, recycleView.getChildPosition(child));
        }

        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

}
