/*
 * Form for creating or editing a project: name, cloud name, optional email, operating type and a
 * hi-scan flag. The host calls setProject before onCreate, which loads the matching stored project
 * into currentProject; onCreateView then fills the form from it, or leaves it blank for a new
 * project. The save button validates the input, writes the project through the measurement store
 * and the project DAO, selects it and reports its id to the host, which must implement
 * ProjectListener. When editing, the options menu starts deletion through DeleteProjectTask.
 */
package app.project;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.operating.OperatingType;
import app.resources2.AppLayouts;
import app.resources2.MenuRes;
import app.resources2.StringResources;
import app.resources2.ViewIds;
import app.selection.SelectionManager;
import app.sensor.deployment.Project2;
import app.ui.base2.BaseFragment;

import eu.alvavan.common.android.model.db.Project;
import eu.alvavan.common.android.ui.util.PreferenceHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectFragment extends BaseFragment implements View.OnClickListener {
    protected ProjectListener listener;
    /**
     * Must be set before onCreateView: bindViews reads it once to hide the email field and label,
     * and validateAndSave skips the email check when it is true.
     */
    private boolean emailHidden;
    private EditText nameInput;
    private EditText emailInput;
    private EditText cloudNameInput;
    private TextView emailLabel;
    private Spinner typeSpinner;
    private CheckBox hiScanCheckBox;
    private Logger LOG = LoggerFactory.getLogger(getClass());
    private ProjectItem project;
    protected Project2 currentProject = null;
    protected Button saveButton;

    /**
     * Matches spinner entries to the type by their toString text, ignoring case; a type with no
     * match selects position 0.
     */
    private int indexOfType(OperatingType operatingType) {
        for (int i = 0; i < typeSpinner.getAdapter().getCount(); i++) {
            if (typeSpinner.getAdapter().getItem(i).toString().equalsIgnoreCase(operatingType.toString())) {
                return i;
            }
        }
        return 0;
    }

    private OperatingType getSelectedType() {
        // The adapter shows each type's toString text, and this converts the chosen entry's text
        // back with OperatingType.fromLabel.
        return OperatingType.fromLabel(typeSpinner.getSelectedItem().toString());
    }

    private void bindViews(final View view) {
        nameInput = view.findViewById(ViewIds.etProjectName);
        cloudNameInput = view.findViewById(ViewIds.etCloudProjectName);
        emailInput = view.findViewById(ViewIds.etProjectEmail);
        emailInput.setVisibility(emailHidden ? View.GONE : View.VISIBLE);
        emailLabel = view.findViewById(ViewIds.tvProjectEmail);
        emailLabel.setVisibility(emailHidden ? View.GONE : View.VISIBLE);

        typeSpinner = view.findViewById(ViewIds.spProjectType);
        hiScanCheckBox = view.findViewById(ViewIds.cbHiScan);
        // The adapter is only set while an activity is attached, because ArrayAdapter needs a
        // context.
        if (getActivity() != null) {
            ArrayAdapter<OperatingType> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, OperatingType.values());
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            typeSpinner.setAdapter(adapter);
        }

        saveButton = view.findViewById(ViewIds.bSaveProjectData);
        saveButton.setOnClickListener(this);

        if (currentProject != null) {
            nameInput.setText(currentProject.getName());
            typeSpinner.setSelection(indexOfType(currentProject.getOperatingType()));
            if (!emailHidden) {
                // The email lives in a project setting under "project.email", not on the project
                // itself, and is only loaded when the field is visible.
                String email = (String) SelectionManager.getInstance().getMeasStore().getProjectSetting(currentProject.getId(), "project.email");
                emailInput.setText(email);
            }
            String cloudName = ((Project) currentProject).getZsNetName();
            // Falls back to the project name when no cloud name was stored, so an existing project
            // always shows a cloud name to edit.
            cloudName = cloudName == null ? currentProject.getName() : cloudName;
            cloudNameInput.setText(cloudName);
        }
    }

    private void confirmDelete(Project2 project) {
        new AlertDialog.Builder(getContext())
                .setTitle(StringResources.Delete_Project)
                .setMessage(String.format(getString(StringResources.Delete_project_measurements), "'" + project.getName() + "'"))
                .setPositiveButton(StringResources.OK, (dialog, which) -> {
                    // Deletion runs asynchronously; ProjectDeleteCallback later moves the host to
                    // the default project.
                    new DeleteProjectTask(getContext(), new ProjectDeleteCallback(this), project.getId()).execute();
                    dialog.dismiss();
                })
                .setNegativeButton(StringResources.Cancel, null).create().show();
    }

    private boolean validateNames(final String name, final String cloudName) {
        // Both names are required, and whitespace-only counts as empty, so "  " fails.
        if (name == null || name.trim().isEmpty() || cloudName == null || cloudName.trim().isEmpty()) {
            LOG.error("Project name is null ");
            Toast.makeText(getActivity(), getString(StringResources.Project_Name_Empty), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private boolean validateEmail(final String email) {
        // Rejects empty input and anything the platform email pattern does not match, showing a
        // toast.
        if (email == null || email.trim().isEmpty() ||
                !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            LOG.error("Project email is invalid ");
            Toast.makeText(getActivity(), getString(StringResources.Invalid_Project_Email), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    public Integer saveProject(final String name, final String cloudName, final OperatingType operatingType,
                               final boolean hiSilent) {
        // A project is created in the store only on the first save; later saves from the same
        // fragment update that same object.
        if (currentProject == null) {
            currentProject = SelectionManager.getInstance().getMeasStore().createProject(name, operatingType);
        }

        currentProject.setName(name);
        ((Project) currentProject).setZsNetName(cloudName);
        currentProject.setOperatingType(operatingType);

        // The name, cloud name and type above are only changed in memory; this DAO update is what
        // persists them.
        SelectionManager.getDatabaseManager().getDb().getProjectDao().update((Project) currentProject);

        // hi scan mode ------------------------------------------------------
        SelectionManager.getInstance().storeDeploymentValue(currentProject.getId(), "project.hiscan", hiSilent);
        return currentProject.getId();
    }

    protected String getCloudProjectName() {
        String cloudProjectName = cloudNameInput.getText().toString().trim();
        LOG.info("Cloud Project Name: " + cloudProjectName);
        return cloudProjectName;
    }

    protected String getEmail() {
        String email = emailInput.getText().toString().trim();
        LOG.info("Project Email: " + email);
        return email;
    }

    protected String getProjectName() {
        String projectName = nameInput.getText().toString().trim();
        LOG.info("Project name : " + projectName);
        return projectName;
    }

    public void setEmailHidden(boolean emailHidden) {
        this.emailHidden = emailHidden;
    }

    /**
     * Checks run in order and stop at the first failure, each with its own toast: ISO-8859-1
     * encodability of both names, then the email when shown, then non-empty names. Returns the
     * saved project id, or null when nothing was saved. Each getter re-reads and trims its field.
     */
    protected Integer validateAndSave() {
        if (!PreferenceHelper.isIso88591Encodable(getProjectName()) ||
                !PreferenceHelper.isIso88591Encodable(getCloudProjectName())) {
            Toast.makeText(getContext(), StringResources.Invalid_project_name, Toast.LENGTH_LONG).show();
            return null;
        }

        if (!emailHidden && !validateEmail(getEmail())) {
            return null;
        }

        if (!validateNames(getProjectName(), getCloudProjectName())) {
            return null;
        }

        return saveProject(getProjectName(), getCloudProjectName(), getSelectedType(), hiScanCheckBox.isChecked());
    }

    public void setProject(ProjectItem project) {
        this.project = project;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement ProjectListener; any other activity makes attaching fail
            // with a ClassCastException.
            listener = (ProjectListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == ViewIds.bSaveProjectData) {
            Integer projectId = validateAndSave();
            if (projectId == null) {
                return;
            }

            // Selects the saved project by name in SelectionManager before the listener hears its
            // id.
            Project2 selectedProject = SelectionManager.getInstance().getMeasStore().getProject(projectId);
            if (selectedProject != null) {
                SelectionManager.getInstance().setProject(selectedProject.getName());
            }
            listener.onProjectSelected(projectId);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (project != null) {
            // currentProject is resolved from the item given to setProject, so setProject must
            // come before the fragment is created; otherwise the form opens as a new project.
            currentProject = SelectionManager.getInstance().getMeasStore().getProject(project.getZsNetId());
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        // The title shows the project name when editing and a generic new-project title otherwise.
        if (currentProject != null) {
            setHostTitle(currentProject.getName());
        } else {
            setTitleFromResource(StringResources.New_Project);
        }

        // Inflate the layout for this fragment
        View root = inflater.inflate(AppLayouts.fragment_new_project, container, false);

        bindViews(root);

        setHasOptionsMenu(true);


        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so callbacks arriving after detach, such as ProjectDeleteCallback, find null and
        // do nothing.
        listener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // A stored project can be deleted (onOptionsItemSelected); a new one not yet.
        if (currentProject != null) {
            inflater.inflate(MenuRes.menu_delete, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ViewIds.action_delete) {
            confirmDelete(currentProject);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Implemented by the host activity; ProjectActivity turns these calls into project selection
     * changes.
     */
    public interface ProjectListener {
        void onDefaultProjectSelected();

        void onProjectSelected(Integer projectId);

        void onProjectRemoved(Integer projectId);
    }
}
