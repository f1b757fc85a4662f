package core.common.app.client.ui.setup;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import app.project.ProjectListFragment;
import app.ui.base.BaseActivity;
import app.util.AppUtils;

import eu.alvavan.zonescan.install.R;

/**
 * First-run setup: shows the cloud project list in initialize_gear_container and syncs it with
 * the server. Leaving the screen with back continues through onProjectChanged, which the subclass
 * may refuse while setup is incomplete.
 */
public abstract class BaseInitializeEquipmentActivity extends BaseActivity {

    protected ProjectListFragment projectListFragment;

    /** Opens the app's screens once setup is complete. */
    public abstract void initViews();

    /** Setup is complete: continue to the app. */
    public void onProjectChanged() {
        initViews();
    }

    /** Shows the project list, which syncs with the server as it is created. */
    public void onSyncStarted() {
        replaceFragment(R.id.initialize_gear_container, projectListFragment, false, false);
    }

    /** A new project list for this screen. */
    public ProjectListFragment getProject() {
        return new ProjectListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initialize_equipment);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActionBarTitle(AppUtils.getAppName(this));

        projectListFragment = getProject();
        onSyncStarted();
    }

    @Override
    public void onBackPressed() {
        if (isBackStackEmpty()) {
            onProjectChanged();
        } else {
            super.onBackPressed();
        }
    }
}
