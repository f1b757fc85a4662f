/*
 * Adds mail handling to the generic project editor. After the base class saves a project,
 * saveProject stores its e-mail, loads the project's settings record, and provisions the default
 * mail settings when that flag is on. It then applies the record through MailSettingsApplier. The
 * options menu adds an entry that saves the project and then hands its id to the listener, and a
 * showcase tip points at that entry once the host is ready.
 */
package eu.alvavan.zonescan.install.setup;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import app.selection.SelectionManager;
import app.project.ProjectFragment;
import app.project.ProjectManager;
import app.ui.showcase.ShowcaseHelper;
import app.operating.OperatingType;
import app.sensor.deployment.Project2;
import app.model.store.Records;

import eu.alvavan.common.android.model.db.Project;
import eu.alvavan.zonescan.install.InstallHelper;
import eu.alvavan.zonescan.install.MailSettingsApplier;
import eu.alvavan.zonescan.install.R;

import java.util.Date;

/**
 * Fragment for Mail Settings from a Project
 */
public class ProjectMailSettingsFragment extends ProjectFragment {

    @Override
    public Integer saveProject(String projectName, String description, OperatingType operatingType, boolean repeaterIpActivated) {
        Integer projectId = super.saveProject(projectName, description, operatingType, repeaterIpActivated);
        // currentProject is checked rather than the returned id; when it is null, nothing
        // mail-related happens and the id is returned unchanged.
        if (currentProject != null) {
            String email = getEmail();
            new ProjectManager().saveEmail((Project) currentProject, email);
            // Read the project's mail settings and apply them
            Records preferences = SelectionManager.getInstance().getMeasStore().getProjectSettings(projectId);
            Project2<Date> project = SelectionManager.getInstance().getMeasStore().getProject(projectId);
            if(project != null) {
                Boolean useDefaultMail = (Boolean) preferences.getTypedValue("settings_alvavan_mail");
                // A missing flag counts as on. If the record has no value for the key,
                // provisioning runs; only an explicit false skips it.
                if(useDefaultMail == null || useDefaultMail) { // true or null
                    InstallHelper.provisionMailSettings(project, preferences);
                }
            }
            // Runs even when the project lookup returned null, so whatever the stored record holds
            // is still applied.
            MailSettingsApplier.applyMailSettings(getActivity(), preferences);
        }

        return projectId;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(isHostReady()) {
            new ShowcaseHelper(getActivity()).showMenuTip(R.menu.menu_mail_server_settings, R.id.project_mail_settings, R.string.Configure_Project_Settings);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_mail_server_settings, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.project_mail_settings) {
            // The project is saved before its settings open, so they open for the current project
            // id.
            // Open the settings of the current project; nothing opens when validation failed.
            if (validateAndSave() != null) {
                // validateAndSave returns non-null only after a successful save. The listener then
                // receives the project id, which ZSIProjectActivity uses to open
                // ProjectSettingsActivity.
                listener.onProjectRemoved(currentProject.getId());
            }
        }

        return super.onOptionsItemSelected(item);
    }

}
