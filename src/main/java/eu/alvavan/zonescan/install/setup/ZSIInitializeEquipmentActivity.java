/*
 * Drives the first-run equipment setup. The project list calls showProjectOnMap when a project is
 * picked. If the project has a non-zero net id, this marks the credentials valid and remembers the
 * project, then opens ProjectSettingsActivity for a result. onActivityResult uses the remembered
 * project's operating type to choose the next screen. onProjectChanged falls back to a fresh
 * project list whenever there are no projects or no valid credentials.
 */
package eu.alvavan.zonescan.install.setup;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.data.export.MeasurementConverter;
import app.project.ProjectListFragment;
import core.common.app.client.ui.setup.BaseInitializeEquipmentActivity;
import app.util.AppUtils;
import app.operating.OperatingType;
import app.sensor.deployment.Project2;

import eu.alvavan.common.android.model.db.Project;
import eu.alvavan.common.android.ui.upload.AccountSettingsActivity;
import eu.alvavan.common.android.ui.upload.WarningDialogFragment;
import eu.alvavan.zonescan.install.R;
import eu.alvavan.zonescan.install.ZSINavigationActivity;
import eu.alvavan.zonescan.install.settings.ProjectSettingsActivity;

import java.util.List;

public class ZSIInitializeEquipmentActivity extends BaseInitializeEquipmentActivity implements ProjectListFragment.ProjectListHost {

    /**
     * Set only in showProjectOnMap and only for projects with a non-zero net id; onActivityResult
     * acts only when this is non-null.
     */
    private Project2 project;

    private void markCredentialsValid() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.edit().putBoolean("isValidCredentials", true).apply();
    }

    @Override
    public void showProjectOnMap(Project2 project) {
        Project project1 = (Project) project;
        // A zero net id leaves credentials and the remembered project untouched. The settings
        // screen still opens, but its result is then ignored.
        if(project1.getZsNetId() != 0) {
            // Account is valid.
            markCredentialsValid();
            this.project = project;
        }

        // Open the project settings for the selected project.
        Intent intent = new Intent(this, ProjectSettingsActivity.class);
        intent.putExtra(ProjectSettingsActivity.PROJECT_ID_EXTRA, project.getId());
        // Request code 1 is the case handled in onActivityResult.
        startActivityForResult(intent, 1);
    }

    @Override
    public void initViews() {
        // Goes straight to navigation and finishes this activity, so it does not stay in the back
        // stack.
        openNavigation();
    }

    @Override
    public void onProjectChanged() {
        // Both conditions are needed for the base flow. For example, with valid credentials but an
        // empty list, a new ProjectListFragment replaces the container and the title is reset to
        // the app name.
        if (!projectListFragment.getProjects().isEmpty() && MeasurementConverter.hasValidCredentials(this)) {
            super.onProjectChanged();
        } else {
            replaceFragment(R.id.initialize_gear_container, new ProjectListFragment(), true, true);
            setActionBarTitle(AppUtils.getAppName(this));
        }
    }

    @Override
    public void reloadProjects() {
        // Reloading projects here means sending the user to the account settings screen.
        startActivity(new Intent(this, AccountSettingsActivity.class));
    }

    @Override
    public void onFilesUpdated(List<String> projects) {
        WarningDialogFragment dialog = new WarningDialogFragment();
        dialog.setWarnings(projects);
        dialog.show(getFragmentManager(), WarningDialogFragment.class.getName());
    }

    protected void openNavigation() {
        startActivity(new Intent(this, ZSINavigationActivity.class));
        finish();
    }

    @Override
    public void onSyncStarted() {
        // The list is flagged as syncing before the base class starts its work.
        projectListFragment.setSyncing(true);
        super.onSyncStarted();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // Project settings result.
                if (resultCode == RESULT_OK && project != null) {
                    // NBIOT projects skip the project list and go straight to navigation. Any
                    // other type shows the project list from getProject() in read-only mode.
                    if (project.getOperatingType() == OperatingType.NBIOT) {
                        openNavigation();
                    } else {
                        projectListFragment = this.getProject();
                        projectListFragment.setEditable(false);

                        replaceFragment(R.id.initialize_gear_container, projectListFragment, true, true);
                    }
                }
                break;
        }
    }
}
