/*
 * The setup form and the project list share the initialize screen, and the visibility of
 * linkSetupLayout marks which one is active. onCreate creates the list fragment and the
 * SerialSetupManager before choosing a path. If either the company name or the link serial is
 * missing, it shows the form; otherwise it goes straight to onSyncStarted. Search and Save
 * validate input through the manager. Save also hides the form and starts the list. Link results
 * return through the StatusListener callbacks, and the manager is released in onDestroy.
 */
package core.common.app.client.ui.setup;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.data.export.MeasurementConverter;
import app.galnezo.ConnState;
import app.galnezo.ConnectionStateEvent;
import app.project.ProjectListFragment;
import app.resources2.StringResources;
import app.resources2.ViewIds;
import app.serial.setup.SerialSetupManager;
import app.settings.sync.ContactRequest;
import app.settings.sync.StatusListener;
import app.ui.base.BaseActivity;
import app.util.AppUtils;

import eu.alvavan.zonescan.install.R;

import java.util.Set;

/**
 * First-run setup: while no company name or link-box serial is stored, asks for both (Search looks
 * for the link box, Save stores them); then shows the cloud project list in
 * initialize_gear_container and syncs it with the server. Leaving the list with back continues
 * through onProjectChanged, which the subclass may refuse while setup is incomplete.
 */
public abstract class BaseInitializeEquipmentActivity extends BaseActivity implements StatusListener {

    /**
     * Created once in onCreate by getProject, before anything can call onSyncStarted, which places
     * it in the container.
     */
    protected ProjectListFragment projectListFragment;

    private SerialSetupManager setupManager;
    /**
     * Its visibility is the only setup-mode flag, and onBackPressed reads it.
     */
    private View linkSetupLayout;

    /** Opens the app's screens once setup is complete. */
    public abstract void initViews();

    /** Setup is complete: continue to the app. */
    public void onProjectChanged() {
        initViews();
    }

    /** Shows the project list, which syncs with the server as it is created. */
    public void onSyncStarted() {
        // Reached either from onCreate, when both stored values already exist, or from
        // saveEquipment once they have been saved.
        replaceFragment(R.id.initialize_gear_container, projectListFragment, false, false);
    }

    /** A new project list for this screen. */
    public ProjectListFragment getProject() {
        // Returns a new fragment on every call. onCreate calls it once and keeps the result, so a
        // subclass can override it to supply its own list.
        return new ProjectListFragment();
    }

    private String getInput(int id) {
        // The id must name an EditText in activity_initialize_equipment; any other view type fails
        // the cast.
        return ((EditText) findViewById(id)).getText().toString();
    }

    /** Search: looks for the link box of the entered serial. */
    private void searchLink() {
        String serial = getInput(ViewIds.etComLinkSerial);
        // The untrimmed text is validated but the trimmed text is stored. Invalid input does
        // nothing here and shows no message.
        if (setupManager.isValidSerial(serial)) {
            MeasurementConverter.saveLinkPref(this, serial.trim());
            setupManager.connect();
        }
    }

    /** Save: stores company and link serial, then the project list follows. */
    private void saveEquipment() {
        String company = getInput(ViewIds.etCompanyName);
        String serial = getInput(ViewIds.etComLinkSerial);
        // Both inputs must pass, or nothing is saved and the form stays on screen.
        if (setupManager.isValidCompany(company) && setupManager.isValidSerial(serial)) {
            setupManager.saveCompany(company, serial.trim());
            // Hiding the form leaves setup mode, so from here back presses reach onProjectChanged.
            linkSetupLayout.setVisibility(View.GONE);
            // Replaces the Equipment_Setup title that onCreate set when it showed the form.
            setActionBarTitle(AppUtils.getAppName(this));
            onSyncStarted();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initialize_equipment);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActionBarTitle(AppUtils.getAppName(this));

        // The activity is passed for both arguments. It implements StatusListener, and its
        // callbacks below handle the link results.
        setupManager = new SerialSetupManager(this, this);
        linkSetupLayout = findViewById(ViewIds.linkSetupLayout);
        findViewById(ViewIds.bSearchComLink).setOnClickListener(v -> searchLink());
        findViewById(ViewIds.bSaveComLinkData).setOnClickListener(v -> saveEquipment());

        // Created before the branch, so the fragment already exists on both paths and when
        // saveEquipment later calls onSyncStarted.
        projectListFragment = getProject();
        // Either missing value starts setup. For example, a stored company name with no saved link
        // serial still shows the form.
        if (!MeasurementConverter.hasCompanyName(this) || MeasurementConverter.getLinkPref(this) == null) {
            linkSetupLayout.setVisibility(View.VISIBLE);
            setActionBarTitleRes(StringResources.Equipment_Setup);
        } else {
            onSyncStarted();
        }
    }

    @Override
    protected void onDestroy() {
        // Released before super.onDestroy, while the activity that was given to the manager still
        // exists.
        setupManager.release();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // With the list showing and nothing on the back stack, back continues to onProjectChanged
        // instead of closing. While the form is visible, or fragments are stacked, back behaves
        // normally.
        if (isBackStackEmpty() && linkSetupLayout.getVisibility() != View.VISIBLE) {
            onProjectChanged();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void showStatus(String message) {
        showToast(message);
    }

    @Override
    public void onLinkStatus(ContactRequest state, ConnectionStateEvent status) {
        TextView linkStatus = findViewById(ViewIds.tvComLinkSerialNo);
        // Only SUCCESS and FAILURE change anything; any other state leaves the status text as it
        // is.
        if (state == ContactRequest.SUCCESS) {
            setupManager.setLinkFound(true);
            // The found text is joined with the device info from the event by a single space.
            linkStatus.setText(getString(StringResources.Link_found) + " " + status.getInfo());
        } else if (state == ContactRequest.FAILURE) {
            setupManager.setLinkFound(false);
            // GALNEZO_NOT_FOUND picks the not-found text, and every other failure state picks the
            // no-connection text. setText(int) resolves the string resource.
            linkStatus.setText(status.getState() == ConnState.GALNEZO_NOT_FOUND
                    ? StringResources.Equipment_Not_Found : StringResources.No_Connection_To_Equipment);
        }
    }

    /**
     * These callbacks report device and update progress, which setup does not use, so each one is
     * left empty.
     */
    @Override
    public void onProgress(int deviceNumber, double value) {
    }

    @Override
    public void onWakeup(int endTime) {
    }

    @Override
    public void onDevicesFound(Set<Integer> deviceSet) {
    }

    @Override
    public void onDeviceSelected(int deviceNumber) {
    }

    @Override
    public void onStatusChanged(ContactRequest contactRequest, int what) {
    }

    @Override
    public void onUpdateProgress(String status, int percent) {
    }
}
