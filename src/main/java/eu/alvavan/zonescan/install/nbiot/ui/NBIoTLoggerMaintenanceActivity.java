/*
 * Drives a maintenance screen for an NB-IoT logger. A bottom navigation bar picks one of three
 * command batches (state, configuration or log), and each batch is queued into a fresh
 * NbiotCommunicationFragment placed in fl_device_details. When that fragment hands the finished
 * batch back through submitCommands, each response is routed by its masked message type into a
 * DeviceStatus, ServerConfig, SettingsCommand, CredentialsCommand or a raw log list. The matching
 * details fragment is then shown in fl_device_details_content. The logMode flag, set by the state
 * and log batches, keeps the state view from replacing the log view, and basicInfoValue carries
 * the serial number from a state read into the log fragment's device id.
 */
package eu.alvavan.zonescan.install.nbiot.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.ui.base.BaseActivity;
import app.protocol.CredentialsCommand;
import app.protocol.DeviceStatus;
import app.protocol.Message2;
import app.protocol.ServerConfig;
import app.protocol.SettingsCommand;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import eu.alvavan.zonescan.install.LogDescriptorDownloader;
import eu.alvavan.zonescan.install.R;
import eu.alvavan.zonescan.install.ZSINavigationActivity;
import eu.alvavan.zonescan.install.device.maintenance.DeviceDetailsFragment;
import eu.alvavan.zonescan.install.device.maintenance.DeviceLogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * An activity to maintain an NBIoT logger.
 */
public class NBIoTLoggerMaintenanceActivity extends BaseActivity implements BottomNavigationView.OnNavigationItemSelectedListener,
        NbiotCommunicationFragment.CommandListener {

    protected BottomNavigationView bottomNavigation;
    /**
     * Last details fragment shown; removed when another navigation item is picked.
     */
    private DeviceDetailsFragment deviceFragment;
    /**
     * Log fragment built by showLogFiles; removed when another navigation item is picked.
     */
    private DeviceLogFragment maintenanceFragment;

    /**
     * Serial number from the most recent non-empty type-46 response; stays 0, the int default,
     * until one arrives.
     */
    private int basicInfoValue;
    /**
     * True while the log batch is the active one, false after the state batch; the configuration
     * batch leaves it unchanged.
     */
    private boolean logMode;
    /**
     * Reset to null at the start of every submitCommands and set only when a type 47 or 108
     * response is processed.
     */
    List<Message2> logMessages = null;

    private void setupToolbar() {
        Toolbar toolbar = (findViewById(R.id.toolbar));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Queues reads of types 123, 104 and 72 in that order. submitCommands shows configuration
     * details only when all three return a non-empty response.
     */
    private void showConfigCommands() {
        NbiotCommunicationFragment usbCommFragment = new NbiotCommunicationFragment();
        NbiotCommand command;

        command = new NbiotCommand();
        command.setCommand(new Message2(123, null, 0));
        command.setProgressTextRes(R.string.Read_Network_Contact_Settings);
        command.setSuccessTextRes(R.string.Read_Network_Contact_Settings_Complete);
        command.setFailureTextRes(R.string.Read_Network_Contact_Settings_Failed);
        usbCommFragment.addCommand(command);

        command = new NbiotCommand();
        command.setCommand(new Message2(104, null, 0));
        command.setProgressTextRes(R.string.Read_Gateway_Settings);
        command.setSuccessTextRes(R.string.Read_Gateway_Settings_Complete);
        command.setFailureTextRes(R.string.Read_Gateway_Settings_Failed);
        usbCommFragment.addCommand(command);

        command = new NbiotCommand();
        command.setCommand(new Message2(72, null, 0));
        command.setProgressTextRes(R.string.Read_Gateway_Credentials);
        command.setSuccessTextRes(R.string.Read_Gateway_Credentials_Complete);
        command.setFailureTextRes(R.string.Read_Gateway_Credentials_Failed);
        usbCommFragment.addCommand(command);

        // Kept off the back stack, so each tab switch replaces the previous communication fragment
        // instead of stacking on it.
        replaceFragment(R.id.fl_device_details, usbCommFragment, false/*addToBackStack*/, false/*withAnimation*/);
    }

    /**
     * Shows the received device log messages.
     * @param logMessages a list of device log messages
     * @param descriptorFile the file containing log descriptions
     */
    final void showLogFiles(List<Message2> logMessages, File descriptorFile) {
        // The device id comes from basicInfoValue, so a type-46 response must have been handled
        // first or the fragment gets 0.
        maintenanceFragment = new DeviceLogFragment();
        maintenanceFragment.setDeviceId(basicInfoValue);
        maintenanceFragment.setSources(logMessages);
        maintenanceFragment.setLogFile(descriptorFile);
        replaceFragment(R.id.fl_device_details, maintenanceFragment, false/*addToBackStack*/, false/*withAnimation*/);
    }

    /**
     * Sets logMode before queueing so submitCommands skips the basic-info view for this batch.
     * Type 46 is queued ahead of 108, so the serial number is read in the same batch as the log
     * data.
     */
    private void showLogCommands() {
        logMode = true;
        NbiotCommunicationFragment usbCommFragment = new NbiotCommunicationFragment();
        NbiotCommand command;


        command = new NbiotCommand();
        command.setCommand(new Message2(46, null, 0));
        command.setProgressTextRes(R.string.Read_Logger_State);
        command.setSuccessTextRes(R.string.Read_Logger_State_Complete);
        command.setFailureTextRes(R.string.Read_Logger_State_Failed);
        usbCommFragment.addCommand(command);

        command = new NbiotCommand();
        command.setCommand(new Message2(108, null, 0));
        command.setProgressTextRes(R.string.Receive_LogData);
        command.setSuccessTextRes(R.string.Receive_LogData_Complete);
        command.setFailureTextRes(R.string.Receive_LogData_Failed);
        usbCommFragment.addCommand(command);

        replaceFragment(R.id.fl_device_details, usbCommFragment, false/*addToBackStack*/, false/*withAnimation*/);
    }

    private void showBasicInfo(DeviceStatus status) {
        // Uses fl_device_details_content, a different container from the one holding the
        // communication fragment, so replacing it leaves the command list in place.
        deviceFragment = new DeviceDetailsFragment();
        deviceFragment.setLoggerState(status);
        replaceFragment(R.id.fl_device_details_content, deviceFragment, false/*addToBackStack*/, false/*withAnimation*/);
    }

    private void showConfigDetails(ServerConfig config, SettingsCommand stt, CredentialsCommand credentialsCommand) {
        deviceFragment = new DeviceDetailsFragment();
        deviceFragment.setGatewaySettings(config);
        deviceFragment.setNetworkSettings(stt);
        deviceFragment.setContactSettings(credentialsCommand);
        replaceFragment(R.id.fl_device_details_content, deviceFragment, false/*addToBackStack*/, false/*withAnimation*/);
    }

    private void showStateCommands() {
        // Cleared so that this batch's type-46 response is shown as basic info.
        logMode = false;
        NbiotCommunicationFragment usbCommFragment = new NbiotCommunicationFragment();
        NbiotCommand command;

        command = new NbiotCommand();
        command.setCommand(new Message2(46, null, 0));
        command.setProgressTextRes(R.string.Read_Logger_State);
        command.setSuccessTextRes(R.string.Read_Logger_State_Complete);
        command.setFailureTextRes(R.string.Read_Logger_State_Failed);
        usbCommFragment.addCommand(command);

        replaceFragment(R.id.fl_device_details, usbCommFragment, false/*addToBackStack*/, false/*withAnimation*/);
    }

    private void returnToNavigation() {
        startActivity(new Intent(this, ZSINavigationActivity.class));
        // Finishing keeps this activity from staying on the stack under the navigation screen.
        finish();
    }

    private List<Message2> getResponseList(NbiotCommand command) {
        // Copies the result only when it is an ArrayList; any other result, including null, yields
        // an empty list, which callers treat as no response. The cast is unchecked, so the
        // elements are assumed to be Message2.
        Object result = command.getResult();
        List<Message2> list = new ArrayList<>();
        if (result instanceof ArrayList<?>) {
            list.addAll((ArrayList<Message2>) result);
        }
        return list;
    }

    @Override
    public void submitCommands(List<NbiotCommand> commands) {
        // Every local starts null, so a missing or empty response suppresses only its own view.
        // When a type occurs twice, the later response wins.
        DeviceStatus basicInfo = null;
        ServerConfig settings = null;
        SettingsCommand stt = null;
        CredentialsCommand credentialscommand = null;
        // Cleared so that a log list from an earlier batch cannot start another descriptor
        // download.
        logMessages = null;

        for (NbiotCommand command : commands) {
            // The mask keeps the low seven bits, so a type with its high bit set is handled as its
            // base type; for example 174 (128 + 46) & 0x7f = 46.
            int type = command.getCommand().type & 0x7f;

            switch (type) {
                case 46:
                    log.info("received nbReadBasicInfo command");
                    List<Message2> list = getResponseList(command);
                    if (!list.isEmpty()) {
                        basicInfo = new DeviceStatus(list.get(0));
                        basicInfoValue = basicInfo.serialNumber;
                    }
                    break;
                case 47:
                case 108:
                    log.info("received nbReadLogMessages command");
                    // An empty list is still non-null here, so even an empty log response starts
                    // the descriptor download below.
                    logMessages = getResponseList(command);
                    break;
                case 104:
                    log.info("received nbReadNBIoTParam command");
                    List<Message2> nbiotsettings = getResponseList(command);
                    if (!nbiotsettings.isEmpty()) {
                        settings = new ServerConfig(nbiotsettings.get(0));
                    }
                    break;
                case 123:
                    log.info("received nbReadTZ command");
                    List<Message2> ns = getResponseList(command);
                    if (!ns.isEmpty()) {
                        stt = new SettingsCommand(ns.get(0));
                    }
                   break;
                case 72:
                    log.info("received nbReadNetworkCredentials command");
                    List<Message2> cs = getResponseList(command);
                    if (!cs.isEmpty()) {
                        credentialscommand = new CredentialsCommand(cs.get(0));
                    }
            }
        }

        // Configuration needs all three parts; if any of the three reads failed or returned
        // nothing, no configuration view is shown.
        if (settings != null && stt != null && credentialscommand != null) {
            showConfigDetails(settings, stt, credentialscommand);
        }
        if (logMessages != null) {
            // Once the descriptor file is available, a one-shot java.util.Timer runs a
            // LogFileRefreshTask 1000 ms later on the timer's own thread.
            LogDescriptorDownloader.downloadDescriptor(this, true, descriptorFile -> {
                Timer timer = new Timer();
                timer.schedule(new LogFileRefreshTask(this, descriptorFile), 1000);
            });
        }
        // Skipped in log mode, so the type-46 read that opens the log batch does not replace the
        // log view.
        if (basicInfo != null && !logMode) {
            showBasicInfo(basicInfo);
        }
    }

    @Override
    public void requestCommand(NbiotCommand command) {

    }

    @Override
    public void onDeviceDiagnose() {
        showLogCommands();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        returnToNavigation();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_details_layout);
        setupToolbar();
        // The state batch starts immediately; the navigation listener is attached before the menu
        // is inflated.
        showStateCommands();

        bottomNavigation = findViewById(R.id.bottom_navigation);
        bottomNavigation.setVisibility(View.VISIBLE);
        bottomNavigation.setOnNavigationItemSelectedListener(this);
        bottomNavigation.inflateMenu(R.menu.menu_bottom_nbiot_logger_maintenance);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        if (deviceFragment != null) {
            removeFragment(deviceFragment);
        }
        if (maintenanceFragment != null)
        {
            removeFragment(maintenanceFragment);
        }
        switch (menuItem.getItemId()) {
            case R.id.action_nbiot_logger_state:
                showStateCommands();
                break;
            case R.id.action_nbiot_logger_config:
                showConfigCommands();
                break;
            case R.id.action_nbiot_logger_log:
                showLogCommands();
                break;
        }
        return true;
    }
}
