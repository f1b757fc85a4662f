/*
 * Lets the user pick a device type and, for types with models, a model, then reports the choice to
 * the host activity as a Pair. setupViews registers the type spinner's listener before filling the
 * spinner from deviceTypes, so the first type's models appear in the sub-type spinner once the
 * view is laid out. Subclasses supply the model lists through the three abstract getters, which
 * are called again on each type selection. Next builds the pair from both spinners and passes it
 * to OnDeviceTypeSelectedListener, which onAttach requires the host activity to implement.
 */
package app.firmware.download;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import app.resources2.AppLayouts;
import app.resources2.StringResources;
import app.resources2.ViewIds;
import app.sensor.deployment.device.DeviceType;
import app.device.AlphaModel;
import app.device.LegacyScanModel;
import app.device.ScanModel;
import app.ui.base2.BaseFragment;

import java.util.Collections;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the {@link OnDeviceTypeSelectedListener}
 * interface to handle interaction events.
 */
public abstract class DeviceTypeFragment extends BaseFragment implements View.OnClickListener {
    private OnDeviceTypeSelectedListener  listener;
    private ArrayAdapter<DeviceType>      typeAdapter;
    /**
     * This is a raw type because it holds AlphaModel, LegacyScanModel or ScanModel items depending
     * on the chosen type; onClick casts the items back by the same type.
     */
    private ArrayAdapter                  subTypeAdapter;
    private Spinner                       typeSpinner;
    private Spinner                       subTypeSpinner;

    // Replaceable through setDeviceTypes
    private DeviceType[]                  deviceTypes = DeviceType.values();

    private void setupViews(View view) {
        final LinearLayout lvDeviceSubType = (LinearLayout) view.findViewById(ViewIds.lvDeviceSubType);
        subTypeSpinner = (Spinner) view.findViewById(ViewIds.spDeviceSubType);
        typeSpinner = (Spinner) view.findViewById(ViewIds.spDevice);

        // Each type selection rebuilds the sub-type spinner: it is cleared first, then given a new
        // adapter for the selected type's models.
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                DeviceType selectedType = typeAdapter.getItem(i);
                // GALNEZO has no models, so its sub-type row is hidden.
                lvDeviceSubType.setVisibility(selectedType == DeviceType.GALNEZO ? View.GONE : View.VISIBLE);
                subTypeSpinner.setAdapter(null);

                if (getActivity() != null) {
                    if (selectedType != null) {
                        switch (selectedType) {
                            case ALPHA:
                                List<AlphaModel> alphaModels = getAlphaDevices();
                                // The list is reversed in place, so the alpha models appear in the
                                // opposite order to the one getAlphaDevices returns, and that list
                                // object is left reversed.
                                Collections.reverse(alphaModels);
                                subTypeAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, alphaModels);
                                break;
                            case REPEATER:
                                List<LegacyScanModel> repeaterTypes = getRepeaterDevices();
                                subTypeAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, repeaterTypes);
                                break;
                            case LOGGER:
                                List<ScanModel> loggerTypes = getLoggerDevices();
                                subTypeAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, loggerTypes);
                                break;
                        }

                        if (subTypeAdapter != null) {
                            subTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            subTypeSpinner.setAdapter(subTypeAdapter);
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        Button bNext = (Button) view.findViewById(ViewIds.btNext);
        bNext.setOnClickListener(this);

        // Runs after the listener is registered, because setting the adapter makes the spinner
        // select its first entry, which fires onItemSelected and fills the sub-type spinner.
        setupTypeAdapter();
    }

    private void setupTypeAdapter() {
        // Builds the adapter only when attached and when deviceTypes is non-null; otherwise the
        // type spinner stays empty.
        if (getActivity() != null && deviceTypes != null) {
            typeAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, deviceTypes);
            typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            typeSpinner.setAdapter(typeAdapter);
        }
    }

    /**
     * Takes effect only if called before onCreateView, since the array is read once in
     * setupTypeAdapter; passing null leaves the type spinner empty.
     */
    public void setDeviceTypes(DeviceType[] deviceTypes) {
        this.deviceTypes = deviceTypes;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast with a ClassCastException when the host activity does not implement
            // OnDeviceTypeSelectedListener.
            listener = (OnDeviceTypeSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == ViewIds.btNext && listener != null) {
            // The pair's second value is the chosen model, cast to the class that matches the
            // type; GALNEZO leaves it unset. DeviceSelectionFragment and
            // FirmwareStorage.getFirmwarePath cast it back by the same rule.
            DeviceType deviceType = typeAdapter.getItem(typeSpinner.getSelectedItemPosition());
            if (deviceType != null) {
                Pair<DeviceType, Object> resultPair;
                // Each model case reads the sub-type spinner's selected item, whose class is the
                // one the adapter was built with when this type was selected.
                switch (deviceType) {
                    case LOGGER:
                        ScanModel loggerType = (ScanModel) subTypeAdapter.getItem(subTypeSpinner.getSelectedItemPosition());
                        resultPair = new Pair<>();
                        resultPair.setFirst(deviceType);
                        resultPair.setSecond(loggerType);
                        listener.onSelectionComplete(resultPair);
                        break;
                    case REPEATER:
                        LegacyScanModel repeaterType = (LegacyScanModel) subTypeAdapter.getItem(subTypeSpinner.getSelectedItemPosition());
                        resultPair = new Pair<>();
                        resultPair.setFirst(deviceType);
                        resultPair.setSecond(repeaterType);
                        listener.onSelectionComplete(resultPair);
                        break;
                    case ALPHA:
                        AlphaModel alphaType = (AlphaModel) subTypeAdapter.getItem(subTypeSpinner.getSelectedItemPosition());
                        resultPair = new Pair<>();
                        resultPair.setFirst(deviceType);
                        resultPair.setSecond(alphaType);
                        listener.onSelectionComplete(resultPair);
                        break;
                    case GALNEZO:
                        resultPair = new Pair<>();
                        resultPair.setFirst(deviceType);
                        listener.onSelectionComplete(resultPair);
                        break;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(AppLayouts.fragment_firmware_update_devicetype, container, false);

        // Sets the fixed firmware-update title before the views are set up.
        setTitleFromResource(StringResources.Firmware_Update);
        setupViews(view);

        return view;    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that onClick, which tests for null, stops reporting to the detached activity.
        listener = null;
    }

    /**
     * Supplies the models shown for its type; it is called again each time that type is selected
     * in the spinner.
     */
    public abstract List<AlphaModel> getAlphaDevices();

    public abstract List<ScanModel> getLoggerDevices();

    public abstract List<LegacyScanModel> getRepeaterDevices();

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnDeviceTypeSelectedListener {
        /**
         * Called once for each Next press, with a newly built pair.
         */
        void onSelectionComplete(Pair<DeviceType, ?> selection);
    }
}
