/*
 * Runs the edit, replace or merge flow for an existing device on top of the install activity, and
 * ends by opening the matching maintenance screen or uploading the project. The mode comes from an
 * intent extra read in onCreate. showInitialFragment uses it to give an alpha a merge selection or
 * to give a device an EditDeviceFragment. Completion callbacks either open maintenance, which
 * finishes this activity, or show a dialog tagged "replace_device" or "nbiot_device_upload"; its
 * main button uploads and its secondary button opens maintenance. The upload chains an UploadTask
 * into a ProjectUploadTask and returns to navigation on success.
 */
package eu.alvavan.zonescan.install.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.sensor.deployment.device.Deployment;
import app.sensor.deployment.device.DeviceType;
import app.selection.SelectionManager;
import app.ui.upload.ProjectUploadTask;
import app.ui.upload.UploadTask;

import com.google.android.material.snackbar.Snackbar;

import eu.alvavan.common.android.ui.upload.WarningDialogFragment;
import eu.alvavan.common.android.ui.util.PreferenceHelper;
import eu.alvavan.common.android.ui.util.SerialNumberParser;
import eu.alvavan.zonescan.install.InstallSummary;
import eu.alvavan.zonescan.install.R;
import eu.alvavan.zonescan.install.device.maintenance.LoggerMaintenanceActivity;
import eu.alvavan.zonescan.install.device.maintenance.RepeaterMaintenanceActivity;
import eu.alvavan.zonescan.install.device.maintenance.alpha.AlphaMaintenanceActivity;
import eu.alvavan.zonescan.install.device.maintenance.alpha.DeviceSelectionFragment;
import eu.alvavan.zonescan.install.device.status.DeviceItem;
import eu.alvavan.zonescan.install.install.AssignDeviceFragment;
import eu.alvavan.zonescan.install.install.DeviceInstallActivity;
import eu.alvavan.zonescan.install.install.EditDeviceFragment;

import java.util.Date;
import java.util.List;

/**
 * This class implements an activity to maintain devices. It is used to edit and replace devices.
 */
public class DeviceModifyActivity extends DeviceInstallActivity
        implements EditDeviceFragment.EditListener, DeviceSelectionFragment.MergeCompleteListener, ProjectUploadTask.UploadListener {
    /**
     * Holds the name of a DeviceAction constant, which onCreate parses with valueOf.
     */
    public static String EXTRA_MODIFY_TYPE =  "intent.device.modify.type";
    /**
     * Set only in edit and replace flows, so that onActivityResult can hand scan results to it; it
     * stays null in merge mode.
     */
    private EditDeviceFragment editDeviceFragment;
    /**
     * Used when the intent carries no modify type.
     */
    private DeviceAction mode = DeviceAction.DEVICE_EDIT;


    private String buildReplaceMessage (DeviceType deviceType, Integer oldId, Integer newId) {
        String message = "";
        String deviceName;

        if (deviceType != null) {

            message += " " + Integer.toString(oldId) + " --> " + Integer.toString(newId) + " " + getString(R.string.Successful);

            switch (deviceType) {
                case ALPHA:
                    deviceName = getString(R.string.Replace_Alpha);
                    message = deviceName + message;
                    break;

                case REPEATER:
                    deviceName = getString(R.string.Replace_Repeater);
                    message = deviceName + message;
                    break;

                case LOGGER:
                    deviceName = getString(R.string.Replace_Logger);
                    message = deviceName + message;
                    break;

                default:
                    message = "";
                    break;
            }
        }
        return message;
    }

    private void showReplaceSnackbar(final DeviceType deviceType, final InstallSummary summary) {
        String message = buildReplaceMessage(deviceType, summary.getLoggerId(), summary.getAlphaId());

        View container = findViewById(android.R.id.content);

        if (container != null) {
            // LENGTH_INDEFINITE keeps the message up until OK is pressed, so the next step waits
            // for the user.
            Snackbar snackbar =Snackbar
                    .make(container, message, Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.OK, v -> {
                snackbar.dismiss();
                // The device is updated from the summary before the dialog opens, so a later
                // openMaintenance from the dialog's secondary button passes the updated numbers
                // on.
                device.setSerialNo(summary.getAlphaId());
                device.setId(summary.getRepeaterId());
                showDialog("replace_device");
            }).show();
        }
    }

    /**
     * Starts the maintenance screen for the device type and finishes this activity; for any other
     * type nothing happens and the activity stays open.
     */
    private void openMaintenance(DeviceItem device) {
        Intent intent = null;

        switch (device.getDeviceType()) {
            case ALPHA:
                intent = new Intent(this,AlphaMaintenanceActivity.class);
                break;

            case REPEATER:
                intent = new Intent(this,RepeaterMaintenanceActivity.class);
                break;

            case LOGGER:
                intent = new Intent(this,LoggerMaintenanceActivity.class);
                break;

            default:
                // this should never occur
                break;
        }
        if (intent != null){
            // Uses the same key that DeviceDetailsActivity reads.
            intent.putExtra("intent.extra.device", device);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onUploadSuccess() {
        // project upload finished
        returnToNavigation();
    }

    @Override
    public void onUploadError(String errorMessage) {
        // project upload failed
    }

    @Override
    public void onDeviceDeployed(DeviceType deviceType, Integer serialNo, Deployment deployment) {
        // In NB-IoT selections the deploy step is not passed to the superclass. Instead the serial
        // is stored in the inherited alphaSerialNo field and the user is offered an upload through
        // the "nbiot_device_upload" dialog.
        if (SelectionManager.getInstance().isNbiot()) {
                // save display number for alpha
                alphaSerialNo = serialNo;
                showCancelableDialog("nbiot_device_upload", " ", false);
        } else {
            super.onDeviceDeployed(deviceType, serialNo, deployment);
        }
    }

    @Override
    public void onAssignmentComplete() {
        openMaintenance(this.device);
    }

    @Override
    public void onAssignmentCompleteSwap() {
        openMaintenance(this.device);
    }

    @Override
    public void onDeviceReplaced(DeviceType deviceType, InstallSummary summary) {
        showReplaceSnackbar(deviceType, summary);
    }

    @Override
    public void onMergeComplete() {
        //handle merge complete
        returnToNavigation();
    }

    /**
     * Callback for edited device. Usually this starts a deploy flow for an existing device.
     * @param deviceType type
     * @param serialNo serial
     */
    @Override
    public void onDeviceEdited(DeviceType deviceType, Integer serialNo) {
        startDeployFlow(deviceType, serialNo);
    }

    /**
     * Create assignment task with the "add" button disabled.
     *
     * @param deviceType device type
     * @param serialNo serial number
     * @param deployment optional deployment
     * @return fragment
     */
    @Override
    public AssignDeviceFragment createInstallTask(DeviceType deviceType, Integer serialNo, Deployment deployment) {
        AssignDeviceFragment installTask;

        installTask = super.createInstallTask(deviceType, serialNo, deployment);
        // Apart from this, the fragment is the superclass's own; only adding is switched off.
        installTask.setAddEnabled(false);

        return installTask;
    }

    @Override
    public void onWarning(final List<String> warnings) {
        WarningDialogFragment warningFragment = new WarningDialogFragment();
        warningFragment.setWarnings(warnings);
        warningFragment.show(getFragmentManager(), WarningDialogFragment.class.getName());
    }

    @Override
    public void onMainButtonClick(String tag) {
        // The superclass handles the tag first. After that, both dialog tags lead to an upload of
        // the currently selected project.
        super.onMainButtonClick(tag);
        switch (tag) {
            case "replace_device":
            case "nbiot_device_upload":
                startUpload(SelectionManager.getInstance().getProjectId());
                break;

            default:
                break;
        }
    }

    @Override
    public void onSecondaryButtonClick(String tag) {
        super.onSecondaryButtonClick(tag);
        switch (tag) {
            case "replace_device":
            case "nbiot_device_upload":
                // Declining the upload sends the user to the device's maintenance screen.
                openMaintenance(this.device);
                break;

            default:
                break;
        }
    }

    @Override
    protected void showInitialFragment(final DeviceType type) {
        // Merge applies only to alphas. Any other type, even in DEVICE_MERGE mode, gets an
        // EditDeviceFragment that carries that mode.
        if (type == DeviceType.ALPHA && this.mode == DeviceAction.DEVICE_MERGE) {
            // merge two devices
            DeviceSelectionFragment fragment = new DeviceSelectionFragment();
            fragment.setAlphaId(this.device.getSerialNo());
            replaceFragment(R.id.fl_device_install, fragment, false, false);

        } else {
            // edit or replace one device
            EditDeviceFragment fragment = new EditDeviceFragment();
            fragment.setMode(this.mode);
            fragment.setDeviceNumber(this.device.getSerialNo());
            this.editDeviceFragment = fragment;
            this.editDeviceFragment.setDeviceType(type);
            replaceFragment(R.id.fl_device_install, this.editDeviceFragment, false, false);
        }
    }

    @Override
    protected void abortInstallation() {
        // Aborting also ends on the maintenance screen instead of just closing.
        openMaintenance(this.device);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the edit fragment parses scan results. In merge mode the field is null, so results
        // reach only the superclass.
        if (this.editDeviceFragment != null) {
            SerialNumberParser.SerialParseResult edit = this.editDeviceFragment.parseScanResult(requestCode, resultCode, data);
            this.editDeviceFragment.setDeviceNameFromResult(edit);
        }
    }


    /**
     * Reads the modify type from the intent before creating the activity.
     * @param bundle saved instance state
     */
    @Override
    public void onCreate(Bundle bundle) {
        Intent intent = getIntent();

        if (intent != null && intent.hasExtra(EXTRA_MODIFY_TYPE)) {
            // A missing extra keeps DEVICE_EDIT, and an extra that is not a DeviceAction constant
            // name makes valueOf throw IllegalArgumentException. The mode is set before
            // super.onCreate so it is already in place for any setup the superclass starts.
            this.mode = DeviceAction.valueOf(intent.getStringExtra(EXTRA_MODIFY_TYPE));
        }
        super.onCreate(bundle);
    }

    /**
     * Runs in two stages: the UploadTask in mode 1 runs first, and only when it succeeds does a
     * ProjectUploadTask start for the given project. That second task's pipe option comes from the
     * "upload.pipes.prefs" preference. This activity is the project task's listener, so its
     * success leads to returnToNavigation.
     */
    public void startUpload(int projectId) {
        UploadTask task = new UploadTask(this);
        task.setMode(1);
        task.setListener(new UploadTask.Listener() {
            @Override
            public void onSuccess() {
                ProjectUploadTask projectUploadTask = new ProjectUploadTask(DeviceModifyActivity.this, projectId, null,
                        PreferenceHelper.getBooleanPref(DeviceModifyActivity.this, "upload.pipes.prefs"));
                projectUploadTask.setListener(DeviceModifyActivity.this);
                projectUploadTask.execute(new Date(), new Date());
            }

            @Override
            public void onError(String message) {
                
            }
        });
        
        task.execute();

    }
}
