/*
 * Hosts the project editor as a ProjectMailSettingsFragment for the current project, with the
 * e-mail field hidden, and routes its callbacks. A changed project opens navigation, and
 * onProjectRemoved opens the settings screen for the given project id.
 */
package eu.alvavan.zonescan.install.setup;

import android.content.Intent;

import app.project.ProjectActivity;
import app.project.ProjectFragment;

import eu.alvavan.zonescan.install.R;
import eu.alvavan.zonescan.install.ZSINavigationActivity;
import eu.alvavan.zonescan.install.settings.ProjectSettingsActivity;

public class ZSIProjectActivity extends ProjectActivity {

    @Override
    public void initViews() {
        ProjectFragment fragment = new ProjectMailSettingsFragment();
        fragment.setProject(getProject());
        fragment.setEmailHidden(true);
        replaceFragment(R.id.fl_project_management, fragment, false, false);
    }

    @Override
    protected void onProjectChanged() {
        Intent intent = new Intent(this, ZSINavigationActivity.class);
        // Passes the current project on to navigation, then finishes so Back does not return to
        // the editor.
        intent.putExtra(PROJECT_EXTRA, getProject());
        startActivity(intent);
        finish();
    }

    @Override
    public void onProjectRemoved(Integer projectId) {
        // Reached from the mail-settings menu entry after a successful save, so the settings open
        // for a project that already has an id.
        Intent intent = new Intent(this, ProjectSettingsActivity.class);
        intent.putExtra(ProjectSettingsActivity.PROJECT_ID_EXTRA, projectId);
        startActivity(intent);
    }
}
