package eu.alvavan.zonescan.install.install;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.selection.SelectionManager;
import app.ui.base2.BaseFragment;
import app.sensor.deployment.device.Device;
import app.sensor.deployment.device.DeviceType;
import app.device.AlphaModel;
import app.device.LegacyScanModel;
import app.device.ScanModel;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import eu.alvavan.common.android.ui.util.SerialNumberParser;
import eu.alvavan.zonescan.install.DeviceTypeSets;
import eu.alvavan.zonescan.install.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Screen for typing or scanning a device number. On Next it checks that the parsed serial's type
 * equals deviceType, builds the device through DeploymentHelper, and reports to the host activity,
 * which must implement Listener.
 */
public class SelectDeviceFragment extends BaseFragment implements View.OnClickListener {

    /**
     * setRepeaterMode also sets deviceType. Both must be set before onCreateView, because the
     * title, labels and spinner contents are built only there.
     */
    private boolean repeaterMode = false; // The two modes - alpha setup or mesh point setup
    protected DeviceType deviceType; // REPEATER, ALPHA, LOGGER
    private Listener listener; // Activity listener
    protected Button scanButton, nextButton; // Scan and Next
    protected Spinner deviceTypeSpinner; // Spinner
    protected EditText deviceNameField; // text box
    protected SerialNumberParser.SerialParseResult parsedDevice = null; // parsed device
    private Device device;

    public interface Listener {
        void onScanRequested();
        void onDeviceSelected(DeviceType devT, Integer deviceNr);
    }

    protected String getTitle() {
        return repeaterMode ? getString(R.string.Setup_MP) : getSetupTitle();
    }

    // main button click
    @Override
    public void onMainButtonClick(String key) {
        super.onMainButtonClick(key);
        Toast.makeText(getActivity(), getResources().getString(R.string.Device_Added), Toast.LENGTH_LONG).show();

        // Requires parsedDevice and device to be non-null. Only a Next press that created a device
        // sets both.
        listener.onDeviceSelected(parsedDevice.getDeviceType(), device.getSerialNo());
    }

    // parse the scan result
    public SerialNumberParser.SerialParseResult parseScanResult(int requestCode, int resultCode, Intent intent) {
        // Intent contains the results from scanning barcode
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        SerialNumberParser.SerialParseResult deviceNumber;
        // A cancelled scan and a scan with no contents both return null, so callers must handle
        // null.
        if (scanningResult != null && scanningResult.getContents() != null) {
            String scanContent = scanningResult.getContents();
            // report success
            logger.info("Scan result " + scanContent);
            deviceNumber = SerialNumberParser.parseDeviceSerial(getActivity(), scanContent);
        } else {
            // Cancelled scan
            logger.warn("scan result is null");
            deviceNumber = null;
        }
        return deviceNumber;
    }

    // check if the device exists in the project with selected device number.
    private boolean deviceExists(DeviceType devT, Integer nr) {
        boolean deviceExists = false;
        int projId = SelectionManager.getInstance().getProjectId();
        // Each type is looked up in its own store within the current project. Any other type
        // counts as not existing.
        switch (devT) {
            case ALPHA:
                if (SelectionManager.getInstance().getSampleStats().findCurrentDeploymentForProjectAndSerialNo(projId, nr) != null) {
                    deviceExists = true;
                }
                break;
            case REPEATER:
                if (SelectionManager.getInstance().getTrendStats().findCurrentDeploymentForProjectAndSerialNo(projId, nr) != null) {
                    deviceExists = true;
                }
                break;
            case LOGGER:
                if (SelectionManager.getInstance().getTimelineStats().findCurrentDeploymentForProjectAndSerialNo(projId, nr) != null) {
                    deviceExists = true;
                }
                break;
        }
        return deviceExists;
    }

    // create the device for the selectdevice fragment installation
    protected Device createDevice(DeviceType deviceType, Integer deviceNr) {
        DeploymentHelper deviceCreator = new DeploymentHelper();
        Device device = null;
        // ALPHA and REPEATER read the spinner's selected model, so the spinner must already hold
        // an adapter. LOGGER ignores the spinner. Returns null for other types or when the helper
        // returns null.
        switch (deviceType) {
            case ALPHA:
                // Create an alpha device with the given device number
                device = deviceCreator.updateAlphaType(deviceNr, AlphaModel.fromDisplayName(deviceTypeSpinner.getSelectedItem().toString()));
                break;
            case REPEATER:
                // Create a repeater device with given device number
                device = deviceCreator.updateRepeaterType(deviceNr, LegacyScanModel.fromDisplayName(deviceTypeSpinner.getSelectedItem().toString()));
                break;
            case LOGGER:
                device = deviceCreator.findLoggerDevice(deviceNr);
                break;
        }
        return device;
    }

    private String getSetupTitle() {
        String title = "";
        if (deviceType != null) {
            switch (deviceType) {
                case ALPHA:
                    title = getString(R.string.Setup_Alpha);
                    break;
                case REPEATER:
                    title = getString(R.string.Setup_Repeater);
                    break;
                case LOGGER:
                    title = getString(R.string.Setup_Logger);
                    break;
            }
        }
        return title;
    }

    // return number label
    private String getNumberLabel() {
        String label = "";
        // Repeater mode takes precedence over deviceType for this label.
        if (repeaterMode)
            label = getString(R.string.Device_No);
        else if (deviceType != null) {
            switch (deviceType) {
                case ALPHA:
                    label = getString(R.string.Alpha_No);
                    break;
                case REPEATER:
                    label = getString(R.string.Repeater_No);
                    break;
                case LOGGER:
                    label = getString(R.string.Logger_No);
                    break;
            }
        }

        return label;
    }

    // return type label
    private String getTypeLabel() {
        String label = "";
        // Repeater mode takes precedence over deviceType for this label.
        if (repeaterMode)
            label = getString(R.string.Device_Type);
        else if (deviceType != null) {
            switch (deviceType) {
                case ALPHA:
                    label = getString(R.string.Alpha_Type);
                    break;
                case REPEATER:
                    label = getString(R.string.Repeater_Type);
                    break;
                case LOGGER:
                    label = getString(R.string.Logger_Type);
                    break;
            }
        }

        return label;
    }

    // bind the views
    private void bindViews(View view) {
        TextView tvDeviceName = view.findViewById(R.id.tvDeviceName);
        tvDeviceName.setText(getNumberLabel());

        deviceNameField = view.findViewById(R.id.etDeviceName);

        TextView tvDeviceType = view.findViewById(R.id.tvDeviceType);

        tvDeviceType.setText(getTypeLabel());
        deviceTypeSpinner = view.findViewById(R.id.spDeviceType);
        scanButton = view.findViewById(R.id.btScanDevice);
        nextButton = view.findViewById(R.id.btNext);

        // once user types a device number, fill spinner below if found
        deviceNameField.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {}

            @Override
            public void afterTextChanged(final Editable editable) {
                // Repeater logic
                if (isRepeaterMode() && !deviceNameField.getText().toString().trim().isEmpty()) {
                    parsedDevice = SerialNumberParser.parseDeviceSerial(getActivity(), deviceNameField.getText().toString().trim());
                    // switch the spinner to the parsed device type
                    if (getActivity() != null && null != parsedDevice) {
                        if (parsedDevice.getDeviceType() != DeviceType.ALPHA) {
                            deviceType = parsedDevice.getDeviceType();
                            populateSpinner();
                        }
                    }
                }
            }
        });
        // set listener
        scanButton.setOnClickListener(this);
        // set next click listener
        nextButton.setOnClickListener(this);

        // Loggers take no model from the spinner, so the type row is hidden for them. This is
        // decided only here at bind time and is not redone when typing changes deviceType.
        if (deviceType != null) {
            tvDeviceType.setVisibility(deviceType == DeviceType.LOGGER ? View.GONE : View.VISIBLE);
            deviceTypeSpinner.setVisibility(deviceType == DeviceType.LOGGER ? View.GONE : View.VISIBLE);
        }

        // Must run after deviceTypeSpinner is bound above.
        populateSpinner();
    }

    private boolean isRepeaterMode() {
        return repeaterMode;
    }

    private void populateSpinner() {
        // if there is an adapter, use it and populate spinner
        if (getActivity() != null) {
            ArrayAdapter<?> adapter = null;
            if (deviceType != null) {
                switch (deviceType) {
                    case ALPHA:
                        // Arrays.asList over the fresh array from toArray is backed by that copy,
                        // so reversing it leaves supportedDeviceModels untouched. Models appear in
                        // reverse of the set's iteration order.
                        List<Object> names2 = Arrays.asList(DeviceTypeSets.supportedDeviceModels.toArray());
                        Collections.reverse(names2);
                        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names2);
                        break;
                    case REPEATER:
                        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, DeviceTypeSets.allDeviceFamilies.toArray());
                        break;
                    case LOGGER:
                        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, DeviceTypeSets.standardDeviceTypes.toArray());
                        break;
                }

                if (adapter != null) {
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    deviceTypeSpinner.setAdapter(adapter);
                    // if a logger has been scanned then select that logger right away
                    if (deviceType == DeviceType.LOGGER) {
                        deviceTypeSpinner.setSelection(findSpinnerPosition());
                    }
                }
            }
        }
    }

    // find the spinner position for the parsed device.
    private int findSpinnerPosition() {
        // Position 0 is the fallback when nothing was parsed or nothing matches.
        int spinnerPosition = 0;
        if (parsedDevice != null) {
            for (int i = 0; i < deviceTypeSpinner.getAdapter().getCount(); i++) {
                ScanModel scanModel = ScanModel.fromSerial(parsedDevice.getSerialNumber());
                // Compared by reference, so an item matches only if it is the same object that
                // ScanModel.fromSerial returns.
                if (deviceTypeSpinner.getAdapter().getItem(i) == scanModel) {
                    return i;
                }
            }
        }
        return spinnerPosition;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement Listener. Otherwise attaching fails with a
            // ClassCastException.
            listener = (Listener) activity;
        } catch (ClassCastException th) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onClick(View view) {

        // Next is pressed
        if (view.getId() == R.id.btNext) {
            // Validate input before proceeding with the process
            parsedDevice = SerialNumberParser.parseDeviceSerial(getActivity(), deviceNameField.getText().toString().trim());

            // user tries to install repeater where logger is expected
            if (getActivity() != null && parsedDevice != null && listener != null) {
                // A serial whose parsed type differs from deviceType is rejected with a toast. A
                // null parse or a detached fragment changes nothing on screen.
                if (deviceType == parsedDevice.getDeviceType()) {
                    // setup mode for mesh points
                    device = createDevice(parsedDevice.getDeviceType(), parsedDevice.getSerialNumber());
                    if (device != null) {
                        // if project has the device where you are trying to install alpha show message
                        if(deviceExists(deviceType, parsedDevice.getSerialNumber())){
                            showMessage("warning_on_device_deployed");
                        } else {
                            Toast.makeText(getActivity(), getResources().getString(R.string.Device_Added),Toast.LENGTH_LONG).show();
                            listener.onDeviceSelected(parsedDevice.getDeviceType(), device.getSerialNo());
                        }
                    }
                } else { // user entered an invalid device
                    Toast.makeText(getActivity(), getResources().getString(R.string.Invalid_Device_Nr), Toast.LENGTH_LONG).show();
                }
            }

            // scan is pressed
        } else if (view.getId() == R.id.btScanDevice) {
            if (listener != null)
                listener.onScanRequested();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_select_device, container, false);
        // The title depends on repeaterMode and deviceType, which the setters must have set before
        // this call.
        setHostTitle(getTitle());

        // primary view bindings
        bindViews(rootView);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so clicks after detach are ignored by the null checks in onClick.
        listener = null;
    }

    /**
     * Sets the type of device that is being set up.
     *
     * @param devT set what type of device we are setting up
     * @return SelectDeviceFragment object
     */
    public SelectDeviceFragment setDeviceType(DeviceType devT) {
        deviceType = devT;
        return this;
    }

    /**
     * Set the mode of the SelectDeviceFragment, to allow using the same widget for
     * setting up a repeater device (MP) or an alpha device.
     *
     * @param repeaterMode boolean flag to determine which mode to use
     * @return fn can be used in chaining mode
     */
    public SelectDeviceFragment setRepeaterMode(boolean repeaterMode) {
        this.repeaterMode = repeaterMode;
        // Overrides any earlier setDeviceType. A later setDeviceType changes the type back, while
        // the labels still follow repeaterMode.
        setDeviceType(repeaterMode ? DeviceType.REPEATER : DeviceType.ALPHA);
        return this;
    }

    /**
     * Fills the device number field from a parsed scan result
     *
     * @param result contains the serial = device's number
     */
    public void setDeviceNameFromResult(SerialNumberParser.SerialParseResult result) {
        // Does nothing for a null result or before the view exists.
        if (result != null && deviceNameField != null)
            deviceNameField.setText(String.valueOf(result.getSerialNumber()));
    }
}
