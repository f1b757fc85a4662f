/*
 * Device entry screen that extends SelectDeviceFragment with an optional serial number range. On
 * the Next button, the first serial is parsed and must match the fragment's selected device type.
 * If the range box is ticked and the second serial parses, every serial in the inclusive range is
 * created and passed to addDevices. Otherwise a single device is created and reported through
 * onDeviceSelected. Scan requests go to the activity, and scan results fill whichever serial field
 * is active.
 */
package eu.alvavan.zonescan.install.install;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import app.sensor.deployment.device.Device;
import app.sensor.deployment.device.DeviceType;

import eu.alvavan.common.android.ui.util.SerialNumberParser;

import eu.alvavan.zonescan.install.R;

import java.util.ArrayList;
import java.util.List;

public class AddDeviceFragment extends SelectDeviceFragment {
    public interface AddDeviceListener extends SelectDeviceFragment.Listener {
        void addDevices(DeviceType deviceType, List<Integer> serialNumbers);
    }

    private CheckBox untilDeviceCheckBox;
    private EditText untilDeviceEdit;
    private AddDeviceListener listener3;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The activity must implement AddDeviceListener; the reference is cleared in onDetach,
            // so later clicks are ignored by the null checks.
            listener3 = (AddDeviceListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btNext) {
            // A null result means the text could not be parsed and ends in the invalid number
            // toast.
            SerialNumberParser.SerialParseResult result = SerialNumberParser.parseDeviceSerial(getActivity(), this.deviceNameField.getText().toString().trim());

            if (this.getActivity() != null && result != null && listener3 != null) {
                SerialNumberParser.SerialParseResult result2 = null;
                // The "until" serial is parsed only while the box is ticked; if it does not parse,
                // result2 stays null and a single device is added.
                if (this.untilDeviceCheckBox.isChecked()) {
                    result2 = SerialNumberParser.parseDeviceSerial(this.getActivity(),
                            this.untilDeviceEdit.getText().toString().trim());
                    }

                // Only the first serial's type is compared with the selected deviceType; the
                // second serial's type is not checked.
                if (deviceType == result.getDeviceType()) {
                    if (result2 != null) {
                        List<Integer> serialNumbers =
                                getSerialNumbers(result.getDeviceType(), result.getSerialNumber(), result2.getSerialNumber());

                        if(serialNumbers != null) {
                            Toast.makeText(getActivity(), this.getResources().getString(R.string.Device_Added), Toast.LENGTH_LONG).show();
                            this.listener3.addDevices(result.getDeviceType(), serialNumbers);
                        }
                    } else {
                        Device device = createDevice(result.getDeviceType(), result.getSerialNumber());

                        if(device != null) {
                            Toast.makeText(getActivity(), this.getResources().getString(R.string.Device_Added), Toast.LENGTH_LONG).show();
                            this.listener3.onDeviceSelected(result.getDeviceType(), device.getSerialNo());
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), this.getResources().getString(R.string.Invalid_Device_Nr), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getActivity(), this.getResources().getString(R.string.Invalid_Device_Nr), Toast.LENGTH_LONG).show();
            }
        } else if (v.getId() == R.id.btScanDevice) {
            if (listener3 != null) {
                listener3.onScanRequested();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            View lv_untilDevice = view.findViewById(R.id.lv_untilDevice);
            // The range row is made visible in this subclass and the Next button is relabelled as
            // Add.
            lv_untilDevice.setVisibility(View.VISIBLE);
            this.untilDeviceCheckBox = view.findViewById(R.id.cbUntilDeviceNoCheckBox);
            this.untilDeviceEdit = view.findViewById(R.id.etUntilDeviceNoEdit);

            // The "until" field is editable only while the checkbox is ticked.
            this.untilDeviceCheckBox.setOnCheckedChangeListener((compoundButton, b) -> untilDeviceEdit.setEnabled(b));
            this.nextButton.setText(R.string.Add);
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener3 = null;
    }

    private List<Integer> getSerialNumbers(DeviceType type, Integer deviceNrFrom, Integer deviceNrTo) {
        // A reversed range shows a toast and returns null, so addDevices is not called.
        if (deviceNrTo < deviceNrFrom) {
            Toast.makeText(this.getActivity(), this.getString(R.string.Second_Device_Number), Toast.LENGTH_LONG).show();
            return null;
        }

        // count is the difference, not the number of devices, so 100 to 300 gives 200, passes the
        // check and creates 201 devices.
        int count = deviceNrTo - deviceNrFrom;
        if (count > 200) {
            Resources r = getResources();
            Toast.makeText(this.getActivity(), r.getString(R.string.Cannot_Add_More_Devices), Toast.LENGTH_LONG).show();
            return null;
        }

        List<Integer> serials = new ArrayList<>();
        for (int i = deviceNrFrom; i <= deviceNrTo; i++) {
            // Each number in the range goes through createDevice, and the serial of the returned
            // device is collected.
            Device device = createDevice(type, i);
            serials.add(device.getSerialNo());
        }

        return serials;
    }

    // While a device range is being entered, scan results fill the "until" field instead
    @Override
    public void setDeviceNameFromResult(SerialNumberParser.SerialParseResult result) {
        // With the box unticked the scan fills the main device field as in the superclass.
        if (!untilDeviceCheckBox.isChecked()) {
            super.setDeviceNameFromResult(result);
        } else {
            setUntilDeviceText(result);
        }
    }

    private void setUntilDeviceText(SerialNumberParser.SerialParseResult result) {
        // Ignored when the scan gave no result or the view has not been created yet.
        if (result != null && this.untilDeviceEdit != null) {
            this.untilDeviceEdit.setText(String.valueOf(result.getSerialNumber()));
        }
    }
}
