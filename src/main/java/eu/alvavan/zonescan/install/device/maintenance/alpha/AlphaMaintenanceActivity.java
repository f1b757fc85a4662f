/*
 * Drives the maintenance screen for an alpha device. The bottom navigation opens one of three
 * bottom sheets, and each sheet action in onClick does one of three things: it opens another
 * activity, shows a details fragment, or queues a single ConnectionTestResult command in a
 * CommunicationCheckFragment paired with a fresh StatusFragment. While a command runs,
 * updateStatus and showMessage write into that StatusFragment. When it finishes,
 * showCurrentCommand decides by command type whether to show its payload, start a log file upload
 * or return to the maintenance view. The awaitingResult flag, set in onClick, ties a click to the
 * later handling of its result.
 */
package eu.alvavan.zonescan.install.device.maintenance.alpha;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import app.settings.sync.ConnectionType;
import app.selection.SelectionManager;
import app.ui.base2.StatusFragment;
import app.util.AppUtils;
import app.device.AlphaModel;
import app.operating.AreaRecord;
import app.galnezo.CommSettings;
import app.galnezo.LogItemList;
import app.galnezo.LogTimeTable;
import app.db.repo.dao.RangeDao;
import app.model.store.Records;
import app.sensor.deployment.device.logger.LoggerDevice;

import eu.alvavan.zonescan.install.LogDescriptorDownloader;
import eu.alvavan.zonescan.install.R;
import eu.alvavan.zonescan.install.device.DeviceAction;
import eu.alvavan.zonescan.install.device.DeviceModifyActivity;
import eu.alvavan.zonescan.install.device.communication.CommunicationCheckFragment;
import eu.alvavan.zonescan.install.device.communication.ConnectionTestResult;
import eu.alvavan.zonescan.install.device.maintenance.BaseMaintenanceActivity;
import eu.alvavan.zonescan.install.device.maintenance.DeviceLogFragment;
import eu.alvavan.zonescan.install.mail.TestMailTask;
import eu.alvavan.zonescan.install.settings.AlphaSettingsActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * @brief MaintenanceActivity for Alpha device type
 *
 * Contains e.g. GPS functionality, Mail Testing, Log file functions
 */
public class AlphaMaintenanceActivity extends BaseMaintenanceActivity
        implements View.OnClickListener, CommunicationCheckFragment.OnCommunicationListener,
        AlphaGpsStateFragment.GpsFragmentListener {

    /**
     * Set false by every click in onClick and true only before the modem-init and parameter-read
     * commands. showCurrentCommand shows those two results only while it is true; otherwise it goes
     * back to the maintenance screen.
     */
    private boolean awaitingResult = false;
    /**
     * Install mode length in seconds, starting at 3600, which is one hour. The dialog's selection
     * listener overwrites it with the chosen hours times 3600, and nothing resets it. A later
     * dialog opened with the first item preselected therefore still holds the last picked value
     * until another item is tapped.
     */
    private Integer installModeSeconds = 3600;
    /**
     * The record store's LoggerDevice for the serial number of device, loaded in onCreate. The menus,
     * commands and deletion use this object, while navigation and intents pass device.
     */
    private LoggerDevice device2;

    /**
     * Supplies the bottom navigation menu whose three item ids are handled in
     * onNavigationItemSelected.
     */
    @Override
    protected int getMenuResId() {
        return R.menu.menu_bottom_navi_alpha;
    }

    /**
     * displays the data contained in a received logfile
     *
     * @param logItems parsed data object
     * @param download the original log file
     */
    final void showLogFile(final LogItemList logItems, final File download) {
        DeviceLogFragment details = new DeviceLogFragment();
        // The serial number comes from device2, so the record found in onCreate must be non-null
        // here.
        details.setDeviceId(this.device2.getSerialNo());
        details.setDevice(logItems);
        details.setLogFile(download);
        replaceFragment(R.id.fl_device_details, details, true, false);
    }

    /**
     * Queues one RECEIVE_ALPHA_LOG_FILE command. When it finishes, showCurrentCommand downloads
     * the log descriptor and hands the result to an upload task.
     */
    private void receiveLogFile() {
        CommunicationCheckFragment fragment = new CommunicationCheckFragment();
        fragment.setDevice(device2);
        ConnectionTestResult request = new ConnectionTestResult();
        request.setType(ConnectionType.RECEIVE_ALPHA_LOG_FILE);
        // The three string resource ids travel in the request's remote serial, RSSI and antenna
        // index slots. Every command builder in this class fills those slots in that order with
        // texts that, by their resource names, are the start, complete and failed messages.
        request.setRemoteSerialNo(R.string.Receive_LogData);
        request.setRssi(R.string.Receive_LogData_Complete);
        request.setAntennaIndex(R.string.Receive_LogData_Failed);
        fragment.addCommand(request);
        // A new StatusFragment per command is the target of updateStatus and showMessage while
        // the command runs.
        optionsFragment = new StatusFragment();
        replaceFragmentWithExtras(R.id.fl_device_details, fragment, true, false, optionsFragment);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Each matched item only opens a bottom sheet. Every item, matched or not, is reported as
        // handled by returning true.
        switch (item.getItemId()) {
            case R.id.action_alpha_modify:
                showModifyMenu();
                break;
            case R.id.action_alpha:
                showDetailsMenu();
                break;
            case R.id.action_alpha_radio:
                showRadioMenu();
                break;
        }

        return true;
    }

    private void showModifyMenu() {
        View content = getLayoutInflater().inflate(R.layout.bottom_sheet_alpha_maintenance_modify,
                null);

        // The merge action stays hidden unless device2 exists and is an ALPHA_V2; the other three
        // actions are always visible.
        content.findViewById(R.id.action_alpha_merge).setVisibility(device2 != null && device2.getType() == AlphaModel.ALPHA_V2 ? View.VISIBLE : View.GONE);

        bottomSheet.setContentView(content);
        bottomSheet.show();

        // All four actions route their clicks to onClick, which dismisses this sheet before
        // acting.
        content.findViewById(R.id.action_alpha_replace).setOnClickListener(this);
        content.findViewById(R.id.action_alpha_merge).setOnClickListener(this);
        content.findViewById(R.id.action_alpha_edit).setOnClickListener(this);
        content.findViewById(R.id.action_alpha_delete).setOnClickListener(this);
    }

    private void showDetailsMenu() {
        View content = getLayoutInflater().inflate(R.layout.bottom_sheet_alpha_details,
                null);

        bottomSheet.setContentView(content);
        bottomSheet.show();

        // These four actions also go through onClick; the test email request is checked there with
        // hasNetworkSettings before anything is sent.
        content.findViewById(R.id.action_alpha_details).setOnClickListener(this);
        content.findViewById(R.id.action_alpha_settings).setOnClickListener(this);
        content.findViewById(R.id.action_send_test_email_request).setOnClickListener(this);
        content.findViewById(R.id.action_check_test_email).setOnClickListener(this);
    }


    /**
     * Reads the device parameters. onClick sets awaitingResult before calling this, so
     * showCurrentCommand later shows the returned CommSettings in the details fragment.
     */
    private void receiveAlphaSettings() {
        CommunicationCheckFragment fragment = new CommunicationCheckFragment();
        fragment.setDevice(device2);
        ConnectionTestResult request = new ConnectionTestResult();
        request.setType(ConnectionType.RECEIVE_ALPHA_SETTINGS);
        request.setRemoteSerialNo(R.string.Receive_Alpha_Settings);
        request.setRssi(R.string.Receive_Alpha_Settings_Complete);
        request.setAntennaIndex(R.string.Receive_Alpha_Settings_Failed);
        fragment.addCommand(request);
        optionsFragment = new StatusFragment();
        replaceFragmentWithExtras(R.id.fl_device_details, fragment, true, false, optionsFragment);
    }

    private void showRadioMenu() {
        View content = null;
        // Without a stored alpha there is no type to pick a layout by, so no sheet is shown.
        if (device2 == null) {
            return;
        }
        // Each type inflates its own layout and wires only the actions that layout carries.
        // ALPHA_V2 gets install mode, antenna search, log file, state, parameters and GPS.
        // AL820_GSM gets modem init, state and parameters. AL820_ETH gets only state and
        // parameters.
        switch (device2.getType()) {
            case ALPHA_V2:
                content = getLayoutInflater().inflate(
                        R.layout.bottom_sheet_alphav2_maintenance_radio, null);
                content.findViewById(R.id.action_alpha_installation_mode)
                        .setOnClickListener(this);
                content.findViewById(R.id.action_alpha_antenna_search).setOnClickListener(this);
                content.findViewById(R.id.action_alpha_logfile_read).setOnClickListener(this);
                content.findViewById(R.id.action_alpha_state).setOnClickListener(this);
                content.findViewById(R.id.action_alpha_parameters_read)
                        .setOnClickListener(this);
                content.findViewById(R.id.action_alpha_gps_state)
                        .setOnClickListener(this);
                break;
            case AL820_GSM:
                content = getLayoutInflater().inflate(
                        R.layout.bottom_sheet_alphagsm_maintenance_radio, null);
                content.findViewById(R.id.action_alpha_modem_init).setOnClickListener(this);
                content.findViewById(R.id.action_alpha_state).setOnClickListener(this);
                content.findViewById(R.id.action_alpha_parameters_read)
                        .setOnClickListener(this);
                break;
            case AL820_ETH:
                content = getLayoutInflater().inflate(
                        R.layout.bottom_sheet_alpha_maintenance_radio_common, null);
                content.findViewById(R.id.action_alpha_state).setOnClickListener(this);
                content.findViewById(R.id.action_alpha_parameters_read)
                        .setOnClickListener(this);
                break;
        }

        bottomSheet.setContentView(content);
        bottomSheet.show();
    }


    /**
     * Asks the device to send a test email. onClick calls this only when hasNetworkSettings
     * returns false, and its result just returns to the maintenance view.
     */
    private void sendTestEmailRequest() {
        CommunicationCheckFragment fragment = new CommunicationCheckFragment();
        fragment.setDevice(device2);
        ConnectionTestResult request = new ConnectionTestResult();
        request.setType(ConnectionType.SEND_ALPHA_TEST_EMAIL);
        request.setRemoteSerialNo(R.string.Requesting_Send_Email);
        request.setRssi(R.string.Email_Request_Success);
        request.setAntennaIndex(R.string.Email_Request_Failed);
        fragment.addCommand(request);
        optionsFragment = new StatusFragment();
        replaceFragmentWithExtras(R.id.fl_device_details, fragment, true, false, optionsFragment);
    }


    /**
     * Shows the modem init table in the content container rather than in the container that the
     * command fragments replace.
     */
    private void showModemInitResult(LogTimeTable logTimeTable) {
        AlphaDeviceDetailsFragment fragment = new AlphaDeviceDetailsFragment();
        fragment.setModemData(logTimeTable);
        replaceFragment(R.id.fl_device_details_content, fragment, false, false);
    }

    /**
     * Pairs with awaitingResult being set true in onClick, so the LogTimeTable payload is
     * displayed two seconds after the command completes.
     */
    private void readModemInitResult() {
        CommunicationCheckFragment fragment = new CommunicationCheckFragment();
        fragment.setDevice(device2);
        ConnectionTestResult request = new ConnectionTestResult();
        request.setType(ConnectionType.MODEM_INIT_RESULT);
        request.setRemoteSerialNo(R.string.Read_Modem_Init_Result);
        request.setRssi(R.string.Read_Modem_Init_Result_Complete);
        request.setAntennaIndex(R.string.Read_Modem_Init_Result_Failed);
        fragment.addCommand(request);
        optionsFragment = new StatusFragment();
        replaceFragmentWithExtras(R.id.fl_device_details, fragment, true, false, optionsFragment);
    }


    /**
     * Hands the inherited device, not device2, to DeviceModifyActivity with the merge action. It
     * then finishes this activity, so navigating back does not return here.
     */
    private void mergeDevice() {
        Intent intent = new Intent(this, DeviceModifyActivity.class);
        intent.putExtra("intent.extra.device", device);
        intent.putExtra(DeviceModifyActivity.EXTRA_MODIFY_TYPE,
                DeviceAction.DEVICE_MERGE.toString());
        startActivity(intent);
        finish();
    }

    /**
     * Returns true when a required network setting is missing or blank; onClick then opens the
     * settings screen instead of sending the test email. ALPHA_V2 and AL820_GSM need only the APN.
     * AL820_ETH needs IP, net mask, router and DNS, and the || chain stops at the first empty one.
     * Any other type leaves the result false. device2 must be non-null, since its id and type are
     * read.
     */
    private boolean hasNetworkSettings() {
        // The settings are read from the records kept under device2's id.
        Records mvsReader =
                SelectionManager.getInstance().getPointStats().getRecords(device2.getId());
        boolean settingsMissing = false;
        switch (device2.getType()) {
            case ALPHA_V2:
            case AL820_GSM:
                settingsMissing = isSettingEmpty("settings_apn", mvsReader);
                break;
            case AL820_ETH:
                settingsMissing
                        = isSettingEmpty("settings_ethernet_ip", mvsReader)
                        || isSettingEmpty("settings_ethernet_net_mask",
                        mvsReader)
                        || isSettingEmpty("settings_ethernet_router",
                        mvsReader)
                        || isSettingEmpty("settings_ethernet_dns", mvsReader);
                break;
        }

        return settingsMissing;
    }

    /**
     * starts the test email check if an internet connection and the project are available
     */
    private void checkTestEmail() {
        // Both the network check and the project lookup must pass. When no project is found, only
        // the checking toast has appeared and no task runs.
        if (!AppUtils.isNetworkAvailable(this)) {
            log.info("no internet connection");
            Toast.makeText(this, R.string.No_Internet, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, R.string.Alpha_Check_Email, Toast.LENGTH_SHORT).show();

        RangeDao<Date> store = SelectionManager.getInstance().getMeasStore();
        AreaRecord plr = store.getProject(SelectionManager.getInstance().getProjectId());
        if (plr != null) {
            // The POP3 server and the mail account come from the project settings, not from the
            // device.
            Records mvsReader2 = store.getProjectSettings(plr.getId());
            String server =
                    (String) mvsReader2.getTypedValue("settings_pop3_server");
            String sendMail = (String) mvsReader2.getTypedValue("project.email");
            String sendPassword =
                    (String) mvsReader2.getTypedValue("project.email.password");

            TestMailTask task = new TestMailTask(this, server, sendMail, sendPassword);
            // Runs after the task. It reads the time stored under TestMailTask.TIME_KEY for
            // device2 and shows either the success text with that time formatted as day.month.year
            // hours:minutes, or the waiting text when no time is stored. It then schedules
            // AlphaRefreshTask five seconds later on a new Timer.
            task.setCallback(() -> {
                Date lastDate= (Date)SelectionManager.getInstance().getPointStats().getValue(device2.getId(),TestMailTask.TIME_KEY);
                String dateString="";
                if(lastDate!=null){
                    dateString= new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(lastDate);
                }
                Toast.makeText(this,(lastDate!=null?String.format(getResources().getString(R.string.Test_Email_Success),dateString):getString(R.string.Test_Email_Waiting))   , Toast.LENGTH_SHORT).show();
                Timer t = new Timer();
                t.schedule(new AlphaRefreshTask(this), 5000);
            });
            // The task receives device2 as its parameter.
            task.execute(device2);
        }
    }

    /**
     * compares if a named setting is set or not
     *
     * @param name       of the setting
     * @param mvsReader2 the reader
     * @return result setting not set
     */
    private boolean isSettingEmpty(String name, Records mvsReader2) {
        // The cast needs the stored value to be a String or null; any other type throws
        // ClassCastException. Example: null, "" and "   " all count as empty, while " x " does
        // not.
        String value = (String) mvsReader2.getTypedValue(name);
        return value == null || value.trim().isEmpty();
    }


    /**
     * Starts the antenna search; its result only returns to the maintenance view.
     */
    private void startAntennaSearch() {
        CommunicationCheckFragment fragment = new CommunicationCheckFragment();
        fragment.setDevice(device2);
        ConnectionTestResult request = new ConnectionTestResult();
        request.setType(ConnectionType.ALPHA_ANTENNA_SEARCH);
        request.setRemoteSerialNo(R.string.Start_Antenna_Search);
        request.setRssi(R.string.Start_Antenna_Search_Complete);
        request.setAntennaIndex(R.string.Start_Antenna_Search_Failed);
        fragment.addCommand(request);
        optionsFragment = new StatusFragment();
        replaceFragmentWithExtras(R.id.fl_device_details, fragment, true, false, optionsFragment);
    }

    private void showDeviceInfo(CommSettings settings) {
        AlphaDeviceDetailsFragment fragment = new AlphaDeviceDetailsFragment();
        // The id is device's deployment id, which the fragment looks up; the settings come from
        // the parameter. Passing null, as the details action does, sets no settings.
        fragment.setDeviceId(device.getId());
        fragment.setSettings(settings);
        replaceFragment(R.id.fl_device_details_content, fragment, false, false);
    }

    /**
     * The GPS fragment gets a new StatusFragment just as a command does, so updateStatus and
     * showMessage have a target while it is shown.
     */
    private void showGpsState() {
        AlphaGpsStateFragment fragment = new AlphaGpsStateFragment();
        fragment.setAlphaDevice(device2);
        optionsFragment = new StatusFragment();
        replaceFragmentWithExtras(R.id.fl_device_details, fragment, true, false, optionsFragment);
    }

    /**
     * The duration in seconds travels in the request's serial number slot. For example, a picked
     * value of 2 in the dialog arrives here as 7200.
     */
    private void startInstallMode(int seconds) {
        CommunicationCheckFragment fragment = new CommunicationCheckFragment();
        fragment.setDevice(device2);
        ConnectionTestResult request = new ConnectionTestResult();
        request.setType(ConnectionType.ALPHA_INSTALL_MODE);
        request.setSerialNo(seconds);
        request.setRemoteSerialNo(R.string.Start_Alpha_Install_Mode);
        request.setRssi(R.string.Start_Alpha_Install_Mode_Complete);
        request.setAntennaIndex(R.string.Start_Alpha_Install_Mode_Failed);
        fragment.addCommand(request);
        optionsFragment = new StatusFragment();
        replaceFragmentWithExtras(R.id.fl_device_details, fragment, true, false, optionsFragment);
    }


    /**
     * updateStatus and showMessage both write to the same status text. Both do nothing until a
     * command has created optionsFragment.
     */
    @Override
    public void updateStatus(String status) {
        if (optionsFragment != null) {
            optionsFragment.setStatusText(status);
        }
    }

    /**
     * List updates are ignored on this screen; only the status text is shown.
     */
    @Override
    public void updateCommandList(List<ConnectionTestResult> list) {
    }

    @Override
    public void showMessage(String message) {
        if (optionsFragment != null) {
            optionsFragment.setStatusText(message);
        }
    }

    /**
     * Opens the alpha settings activity for the given serial number with its finish button hidden.
     * Unlike mergeDevice, this activity stays open underneath.
     */
    protected void openSettings(Integer serialNo) {
        Intent intent = new Intent(this, AlphaSettingsActivity.class);
        intent.putExtra("alpha.serial.no", serialNo);
        intent.putExtra("show.finish.button", false);
        startActivity(intent);
    }

    public void showInstallModeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.Alpha_Installation_Mode);
        // The label and value arrays are matched by index. Both must have the same length, and
        // every value must parse as a whole number of hours, or parseInt throws
        // NumberFormatException.
        final String[] hr = getResources().getStringArray(R.array.intervalHours);
        final String[] hrValues = getResources().getStringArray(R.array.intervalHourValues);
        // The first item is only highlighted. If OK is pressed without tapping an item,
        // installModeSeconds keeps whatever value it already held.
        builder.setSingleChoiceItems(hr, 0,
                (dialog, which) -> installModeSeconds = Integer.parseInt(hrValues[which]) * 60 * 60);
        builder.setNegativeButton(R.string.Cancel, (dialog, which) -> {
            dialog.dismiss();
            openMaintenance(device);
        }).setPositiveButton(R.string.OK, (dialog, which) -> {
            dialog.dismiss();
            startInstallMode(installModeSeconds);
        }).setCancelable(false).create().show();

    }

    @Override
    public void showCurrentCommand(ConnectionTestResult result) {
        // A null result is ignored, and any type outside the listed ones has no effect.
        if (result != null) {
            switch (result.getType()) {
                case RECEIVE_ALPHA_SETTINGS:
                    // The parameters are displayed only when their own click started the read;
                    // otherwise the screen returns to maintenance.
                    if (awaitingResult) {
                        Timer t = new Timer();
                        // The payload is checked two seconds later on the Timer thread. The
                        // fragment change is posted back with runOnUiThread because views must be
                        // changed on the UI thread. A null or non-CommSettings payload shows
                        // nothing.
                        t.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if (result.getPayload() != null && result.getPayload() instanceof CommSettings) {
                                    runOnUiThread(() -> showDeviceInfo((CommSettings) result.getPayload()));
                                }
                            }
                        }, 2000);
                    } else {
                        openMaintenance(device);
                    }
                    break;
                case RECEIVE_ALPHA_LOG_FILE:
                    // The log descriptor is downloaded first. Once its callback has the download,
                    // an upload task for this result runs one second later. Unlike the other
                    // result branches, this one does not look at awaitingResult.
                    LogDescriptorDownloader.downloadDescriptor(this, true, download -> {
                        Timer t = new Timer();
                        t.schedule(new AlphaFileUploadTask(this, result, download), 1000);
                    });
                    break;

                case MODEM_INIT_RESULT:
                    if (awaitingResult) {
                        Timer t = new Timer();
                        t.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // This uses the same delayed check as the settings branch, here
                                // for a LogTimeTable payload.
                                if (result.getPayload() != null && result.getPayload() instanceof LogTimeTable) {
                                    runOnUiThread(() -> showModemInitResult((LogTimeTable) result.getPayload()));
                                }
                            }
                        }, 2000);
                    } else {
                        openMaintenance(device);
                    }
                    break;
                // These three commands show no result and return straight to maintenance.
                case ALPHA_INSTALL_MODE:
                case ALPHA_ANTENNA_SEARCH:
                case SEND_ALPHA_TEST_EMAIL:
                    openMaintenance(device);
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Every click first clears awaitingResult, closes the sheet and hides the bottom
        // navigation while the chosen view is shown.
        awaitingResult = false;
        bottomSheet.dismiss();
        bottomNavigation.setVisibility(View.GONE);
        switch (v.getId()) {
            case R.id.action_alpha_details:
                showDeviceInfo(null);
                break;
            case R.id.action_alpha_state:
                // This no-argument overload is inherited, unlike the CommSettings one that the
                // details action calls with null.
                showDeviceInfo();
                break;
            case R.id.action_alpha_edit:
                openModifyDevice();
                break;
            case R.id.action_alpha_delete:
                // Deletion waits for the dialog; its confirmation arrives in onMainButtonClick
                // with this same tag.
                showDialog("warning_on_delete_device");
                break;
            case R.id.action_alpha_replace:
                openReplaceDevice();
                break;
            case R.id.action_send_test_email_request:
                // A missing setting sends the user to the settings screen instead of requesting
                // the test email.
                if (hasNetworkSettings()) {
                    openSettings(device2.getSerialNo());
                } else {
                    sendTestEmailRequest();
                }
                break;
            case R.id.action_check_test_email:
                checkTestEmail();
                break;
            case R.id.action_alpha_merge:
                mergeDevice();
                break;
            case R.id.action_alpha_antenna_search:
                startAntennaSearch();
                break;
            case R.id.action_alpha_modem_init:
                // Only modem init and parameter read set awaitingResult, so showCurrentCommand
                // displays just their payloads.
                awaitingResult = true;
                readModemInitResult();
                break;
            case R.id.action_alpha_logfile_read:
                receiveLogFile();
                break;
            case R.id.action_alpha_gps_state:
                showGpsState();
                break;
            case R.id.action_alpha_installation_mode:
                showInstallModeDialog();
                break;
            case R.id.action_alpha_settings:
                openSettings(device2.getSerialNo());
                break;
            case R.id.action_alpha_parameters_read:
                awaitingResult = true;
                receiveAlphaSettings();
                break;
        }
    }

    @Override
    public void onMainButtonClick(String tag) {
        switch (tag) {
            case "warning_on_delete_device":
                // Deletes device2's record, then names its serial number in the toast using the
                // object still held here, before leaving for the main screen. The superclass
                // handler runs afterwards for this tag, as it does for every other tag.
                SelectionManager.getInstance().getPointStats().deleteAlpha(device2.getId());
                Toast.makeText(this,
                        getResources().getString(R.string.Deleted_Alpha) + " " + device2.getSerialNo(),
                        Toast.LENGTH_SHORT).show();
                returnToMainScreen();
                break;
        }
        super.onMainButtonClick(tag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The item's id is its deployment's; the alpha is found by its serial number. The cast
        // requires the stored device to be a LoggerDevice, or a ClassCastException is thrown.
        // device2 is null if the store has no alpha with this serial number.
        device2 = (LoggerDevice) SelectionManager.getInstance().getPointStats().findAlpha(device.getSerialNo());
    }
}
