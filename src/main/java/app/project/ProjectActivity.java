/*
 * Base activity for project screens that receives ProjectFragment callbacks and turns them into a
 * change of the selected project in SelectionManager. onCreate inflates the shared layout, reads
 * an optional ProjectItem from the intent extras, sets up the toolbar and only then calls the
 * subclass's initViews, so the toolbar and project are ready there. Subclasses react to a new
 * selection by overriding onProjectChanged.
 */
package app.project;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.resources2.AppLayouts;
import app.resources2.ViewIds;
import app.selection.SelectionManager;
import app.sensor.deployment.Project2;
import app.ui.base.BaseActivity;

public abstract class ProjectActivity extends BaseActivity implements ProjectFragment.ProjectListener {
    public static String PROJECT_EXTRA = "intent.project";

    public abstract void initViews();

    private ProjectItem project;

    private void setupToolbar() {
        Toolbar myToolbar = findViewById(ViewIds.toolbar);
        setSupportActionBar(myToolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onDefaultProjectSelected() {
        // Looks up the project literally named "Default"; if none exists the selection is cleared
        // instead of being left on the previous project.
        Project2 defaultProject = SelectionManager.getInstance().getMeasStore().findProjectByName("Default");
        if (defaultProject != null) {
            SelectionManager.getInstance().setProject(defaultProject.getName());
        } else {
            SelectionManager.getInstance().clearProject();
        }
        // Called even when nothing was found, so subclasses refresh after every delete or
        // fallback.
        onProjectChanged();
    }

    protected void onProjectChanged() {

    }

    @Override
    public void onProjectSelected(Integer projectId) {
        Project2 selected = SelectionManager.getInstance().getMeasStore().getProject(projectId);
        if (selected != null) {
            SelectionManager.getInstance().setProject(selected.getName());
        }
        onProjectChanged();
    }

    @Override
    public void onProjectRemoved(Integer projectId) {

    }

    public ProjectItem getProject() {
        return project;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppLayouts.activity_project_management);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // project stays null when the activity was started without extras.
            project = bundle.getParcelable(PROJECT_EXTRA);
        }
        setupToolbar();
        initViews();
    }
}
