/*
 * Lets the user edit or replace one device that is already installed, reusing the select-device
 * form with its number field, model spinner and scan/next buttons. The host sets the device type,
 * mode and device number through the chained setters before the view is built. onCreateView lets
 * the base class inflate and bind the form, then adjusts it: in edit mode the number is fixed and
 * the spinner is preselected to the deployed model. Pressing next parses the entered serial and
 * requires its type to match the fragment's type. It then either updates the device model or
 * builds a replacement install summary through DeploymentHelper, and reports the result to the
 * host activity, which must implement EditListener.
 */
package eu.alvavan.zonescan.install.install;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import app.sensor.deployment.device.Device;
import app.sensor.deployment.device.DeviceType;
import app.sensor.deployment.device.logger.LoggerDevice;
import measurement.repeater.VersionedMeasurement;
import app.device.AlphaModel;
import app.device.LegacyScanModel;

import eu.alvavan.common.android.ui.util.SerialNumberParser;
import eu.alvavan.zonescan.install.InstallSummary;
import eu.alvavan.zonescan.install.R;
import eu.alvavan.zonescan.install.device.DeviceAction;

public class EditDeviceFragment extends SelectDeviceFragment implements View.OnClickListener {

    /**
     * Host activity cast in onAttach and kept apart from the base class's private listener, so the
     * edit and replace callbacks can be reached; onClick and the scan button use this reference.
     */
    private EditListener listener2;

    /**
     * Number of the device being edited or replaced, null until setDeviceNumber is called; it is
     * both the title suffix and the old device passed to a replacement.
     */
    private Integer deviceNumber = null;
    /**
     * Read in onCreateView and onClick, so setMode has to be called before the view is created.
     */
    private DeviceAction mode = DeviceAction.DEVICE_EDIT; // default

    /**
     * Extends the base Listener so the host still gets onScanRequested; this class's onClick never
     * calls onDeviceSelected.
     */
    public interface EditListener extends Listener{
        void onDeviceReplaced(DeviceType devT, InstallSummary summary);
        void onDeviceEdited(DeviceType devT, Integer deviceNr);
    }

    /**
     * Overrides the base title, which base onCreateView hands to setHostTitle; a null mode gives
     * an empty title.
     */
    @Override
    protected String getTitle() {
        String title = "";
        if(mode != null){
            switch (mode){
                case DEVICE_EDIT:
                    title = getEditLabel();
                    break;
                case DEVICE_REPLACE:
                    title = getReplaceLabel();
                    break;
            }
        }
        return title;
    }

    /**
     * For an alpha with deviceNumber 42 this yields the Edit_Alpha string, a space, then "42";
     * deviceNumber is unboxed here, so it must be set whenever deviceType is set.
     */
    private String getEditLabel() {
        String label = "";
        if(deviceType != null){
            switch (deviceType){
                case ALPHA:
                    label = getString(R.string.Edit_Alpha)+ " " + Integer.toString(deviceNumber);
                    break;
                case REPEATER:
                    label = getString(R.string.Edit_Repeater)+ " " + Integer.toString(deviceNumber);
                    break;
                case LOGGER:
                    label = getString(R.string.Edit_Logger)+ " " + Integer.toString(deviceNumber);
                    break;
            }
        }
        return label;
    }

    /**
     * Same shape as getEditLabel, using the Replace_* strings.
     */
    private String getReplaceLabel() {
        String label = "";
        if(deviceType != null){
            switch (deviceType){
                case ALPHA:
                    label = getString(R.string.Replace_Alpha)+ " " + Integer.toString(deviceNumber);
                    break;
                case REPEATER:
                    label = getString(R.string.Replace_Repeater)+ " " + Integer.toString(deviceNumber);
                    break;
                case LOGGER:
                    label = getString(R.string.Replace_Logger)+ " " + Integer.toString(deviceNumber);
                    break;
            }
        }
        return label;
    }

    @Override
    public void onAttach(Activity activity) {
        // The super call runs first, so the base class also captures its own Listener; any
        // EditListener satisfies both casts.
        super.onAttach(activity);
        try {
            listener2 = (EditListener) activity;
        } catch (ClassCastException th) {
            // Rethrown with the host's description so the failure names the activity that lacks
            // the interface.
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onClick(View view) {

        // Next is pressed
        if (view.getId() == R.id.btNext) {
            // Validate input before proceeding with the process
            parsedDevice = SerialNumberParser.parseDeviceSerial(getActivity(), deviceNameField.getText().toString().trim());

            // user tries to change the device model to a different device
            if (getActivity() != null && parsedDevice != null && listener2 != null) {
                // The serial must belong to the type the fragment was opened for; entering a
                // repeater serial while editing an alpha falls through to the Invalid_Device_Nr
                // toast.
                if (deviceType == parsedDevice.getDeviceType()) {
                    switch (mode){
                        // The base createDevice updates the deployed model from the spinner
                        // choice, and the host receives the device's own serial; nothing is sent
                        // when no device comes back. Unlike the base onClick, there is no
                        // already-deployed check.
                        case DEVICE_EDIT:
                             // setup mode for mesh points
                            Device device = createDevice(parsedDevice.getDeviceType(), parsedDevice.getSerialNumber());
                            if (device != null) {
                                listener2.onDeviceEdited(parsedDevice.getDeviceType(), device.getSerialNo());
                            }
                            break;
                        case DEVICE_REPLACE:
                             // Old number is the fragment's deviceNumber, new number is the parsed
                             // serial; a null summary means no callback.
                             InstallSummary summary = createReplacementDevice(parsedDevice.getDeviceType(), deviceNumber, parsedDevice.getSerialNumber());
                             if(summary != null) {
                                 listener2.onDeviceReplaced(parsedDevice.getDeviceType(), summary);
                             }
                            break;
                    }
                } else { // user tries to switch the current device type with a different device type
                    Toast.makeText(getActivity(), getResources().getString(R.string.Invalid_Device_Nr), Toast.LENGTH_LONG).show();
                }
            } else {
                // user enters an invalid device
                Toast.makeText(getActivity(), getResources().getString(R.string.Invalid_Device_Nr), Toast.LENGTH_LONG).show();
            }

            // scan is pressed
        } else if (view.getId() == R.id.btScanDevice) {
            if (listener2 != null)
                listener2.onScanRequested();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // during editing modes, its not possible to change the device number
        deviceNameField.setEnabled(!(mode == DeviceAction.DEVICE_EDIT));

        // Only edit mode with a known number prefills the form, so a replace starts with an empty,
        // editable field.
        if(deviceNumber != null && mode == DeviceAction.DEVICE_EDIT) {
            // grabbing type of device installed during installation
            Device install = new DeploymentHelper().getDeploymentDevice(deviceType, deviceNumber);
            // select the installed alpha model in the spinner
            if (install instanceof LoggerDevice) {
                // A deployed LoggerDevice carries an AlphaModel, which is matched against the
                // spinner by display name.
                deviceTypeSpinner.setSelection(findAlphaPosition(((LoggerDevice)install).getType()));
            }
            // editing a repeater
            if(install instanceof VersionedMeasurement){
                // A VersionedMeasurement carries a LegacyScanModel, which is matched by its
                // toString.
                deviceTypeSpinner.setSelection(findRepeaterPosition(((VersionedMeasurement)install).getType()));

            }
            // set device label displayed on the textbox
            String deviceName = Integer.toString(deviceNumber);
            deviceNameField.setText(deviceName);
        }

        // change the button to replace instead of next in case user tries to replace a device
        if(mode == DeviceAction.DEVICE_REPLACE){
            nextButton.setText(R.string.Replace);
        }

        // during edit mode, hide this button
        scanButton.setVisibility(mode == DeviceAction.DEVICE_EDIT ? View.GONE : View.VISIBLE);

        return rootView;
    }

    /**
     * Returns this for chaining; setDeviceType returns SelectDeviceFragment, so it has to come
     * after setMode and setDeviceNumber in a chain.
     */
    public EditDeviceFragment setMode(DeviceAction mode){
        this.mode = mode;
        return this;
    }

    public EditDeviceFragment setDeviceNumber(Integer deviceNumber){
        this.deviceNumber = deviceNumber;
        return this;
    }

    /**
     * Linear, case-insensitive search of the spinner items' toString against the display name. The
     * first match wins, and no match falls back to position 0. For example, items [A, B] and
     * display name "b" give 1.
     */
    private int findAlphaPosition(AlphaModel alphaModel) {
        int spinnerPosition = 0;
        for (int i = 0; i < deviceTypeSpinner.getAdapter().getCount(); i++) {
            if (deviceTypeSpinner.getAdapter().getItem(i).toString().equalsIgnoreCase(alphaModel.getDisplayName())) {
                return i;
            }
        }
        return spinnerPosition;
    }

    /**
     * Same search as findAlphaPosition, comparing against the model's toString.
     */
    private int findRepeaterPosition(LegacyScanModel legacyScanModel) {
        int spinnerPosition = 0;
        for (int i = 0; i < deviceTypeSpinner.getAdapter().getCount(); i++) {
            if (deviceTypeSpinner.getAdapter().getItem(i).toString().equalsIgnoreCase(legacyScanModel.toString())) {
                return i;
            }
        }
        return spinnerPosition;
    }

    /**
     * Alpha and repeater take their model from the current spinner selection. Logger takes none,
     * since the base hides the spinner for loggers. A type outside the three cases leaves the
     * summary null.
     */
    private InstallSummary createReplacementDevice(DeviceType devT, Integer oldDevice, Integer newDevice) {

        DeploymentHelper deviceCreator = new DeploymentHelper();
        InstallSummary installSummary = null;

        switch (devT){
            case ALPHA:
                // Create an alpha device with the given device number
                installSummary = deviceCreator.buildAlphaInstallation(oldDevice, newDevice,
                        AlphaModel.fromDisplayName(deviceTypeSpinner.getSelectedItem().toString()));
                break;
            case REPEATER:
                // Create a repeater device with given device number
                installSummary = deviceCreator.buildRepeaterInstallation(oldDevice, newDevice,
                        LegacyScanModel.fromDisplayName(deviceTypeSpinner.getSelectedItem().toString()));
                break;
            case LOGGER:
                installSummary = deviceCreator.buildLoggerInstallation(oldDevice, newDevice);
                break;
        }
        return installSummary;
    }

}
