/*
 * Supplies a layout id and, once that layout is inflated and passed to attachView, fills two
 * labels with the project name and area name read from the SelectionManager singleton; pause and
 * resume do nothing.
 */
package eu.alvavan.zonescan.install;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.selection.SelectionManager;
import app.nav.PauseResumeHandler;

public class ActionBarNaviHeader implements PauseResumeHandler {

    @Override
    public int getLayoutId() {
        return R.layout.actionbar_navi_layout;
    }

    @Override
    public void attachView(View view) {
        // Both labels are searched inside lvNaviContainer, so the passed view must contain that
        // container.
        LinearLayout container = (LinearLayout) view.findViewById(R.id.lvNaviContainer);
        TextView areaItem = (TextView) container.findViewById(R.id.tvAreaItem);
        TextView projectItem = (TextView) container.findViewById(R.id.tvProjectItem);
        projectItem.setText(SelectionManager.getInstance().getProjectName());
        areaItem.setText(SelectionManager.getInstance().getAreaName());
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }
}
