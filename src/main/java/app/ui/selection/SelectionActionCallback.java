/*
 * Multi-selection for a RecyclerView through a contextual action mode. A long press adds an item
 * and starts the mode; while it is active, taps toggle items in or out, and removing the last one
 * ends the mode. Every change updates the title with the count and passes the selected positions
 * to the SelectionListener, which also receives action menu clicks. The status bar is recolored
 * while the mode is shown and restored when it ends. setListener must be called before items are
 * touched, because the callbacks call the listener directly.
 */
package app.ui.selection;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.resources2.AppColors;
import app.resources2.StringResources;

import java.util.ArrayList;
import java.util.List;

public class SelectionActionCallback implements ActionMode.Callback {
    @SuppressLint("UseSparseArrays")
    private List<Integer> selectedItems = new ArrayList<>();
    private Integer selectedPosition;
    private Activity activity;
    private SelectionListener listener;
    private ActionMode actionMode;
    private Integer menuResId;
    private int savedStatusBarColor;

    public SelectionActionCallback(Context context, final RecyclerView recyclerView, Integer menuResId) {
        // The context must be an Activity; it supplies the menu inflater, the window and strings.
        this.activity = (Activity) context;
        this.menuResId = menuResId;
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(activity, recyclerView, new RecyclerTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Taps are ignored until a long press has started the mode.
                if (actionMode == null) {
                    return;
                }
                selectedPosition = position;

                if (!selectedItems.contains(selectedPosition)) {
                    selectedItems.add(selectedPosition);
                } else {
                    // selectedPosition is an Integer, so this removes the value rather than the
                    // element at that index: with [4, 2] a tap on position 2 leaves [4].
                    selectedItems.remove(selectedPosition);
                }

                if (selectedItems.isEmpty()) {
                    // Ending the mode runs onDestroyActionMode, which clears the list; the
                    // listener is not told about the empty selection.
                    finishActionMode();
                    return;
                }

                if (actionMode != null) {
                    actionMode.setTitle(selectedItems.size() + " " + activity.getString(StringResources.selected));
                }
                listener.onSelectionChanged(selectedItems);
            }

            @Override
            public void onItemLongClick(View view, int position) {
                selectedPosition = position;
                // A long press never deselects; on an already selected item it only refreshes the
                // title.
                if (!selectedItems.contains(selectedPosition)) {
                    selectedItems.add(selectedPosition);
                }
                //Check if action mode has started
                if (actionMode == null) {
                    // Start the contextual action mode with this callback
                    actionMode = view.startActionMode(SelectionActionCallback.this);
                }

                actionMode.setTitle(selectedItems.size() + " " + activity.getString(StringResources.selected));
                listener.onSelectionChanged(selectedItems);
            }
        }));
    }

    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        listener.onMenuItemSelected(this.selectedItems, item.getItemId());
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = activity.getMenuInflater();
        inflater.inflate(menuResId, menu);
        this.actionMode = mode;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The current color is saved before switching to gray so onDestroyActionMode can put
            // it back; the window status bar color exists only from Lollipop on.
            savedStatusBarColor = activity.getWindow().getStatusBarColor();
            activity.getWindow().setStatusBarColor(activity.getResources().getColor(AppColors.gray_dark));
        }
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Resets the selection however the mode ends, including the back button, so the next long
        // press starts from an empty list.
        selectedItems.clear();
        finishActionMode();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(savedStatusBarColor);
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false reports that the menu was not changed.
        return false;
    }

    public interface SelectionListener {
        void onMenuItemSelected(List<Integer> selectedItems, Integer itemId);

        void onSelectionChanged(List<Integer> selectedItems);
    }
}
