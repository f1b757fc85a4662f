/*
 * Shows the serial numbers of known devices that match a device type and model chosen earlier, and
 * hands the picked serials to the host activity. The caller chains setSelection and the
 * device-list setters before the view is created. onCreateView then calls setupViews, which
 * filters the list for the selected type by model and builds the list adapter. ALPHA and
 * HISCAN-logger selections use a plain list where one tap reports a single serial, while other
 * types use a checkbox list confirmed with the Next button. Results and the add-device menu action
 * go through OnDeviceSelectionListener, which the host must implement.
 */
package app.firmware.download;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import app.resources2.AppLayouts;
import app.resources2.MenuRes;
import app.resources2.StringResources;
import app.resources2.ViewIds;
import app.sensor.deployment.device.Device;
import app.sensor.deployment.device.DeviceType;
import app.sensor.deployment.device.logger.LoggerDevice;
import app.sensor.deployment.device.node.NodeDevice;
import measurement.repeater.VersionedMeasurement;
import app.device.AlphaModel;
import app.device.LegacyScanModel;
import app.device.ScanModel;
import app.ui.base2.BaseFragment;

import eu.alvavan.common.android.ui.util.DeviceListAdapter;
import eu.alvavan.common.android.ui.util.SelectableItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the {@link OnDeviceSelectionListener}
 * interface to handle interaction events.
 */
public class DeviceSelectionFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Backs the plain single-tap list used for ALPHA and HISCAN selections; it stays null in
     * checkbox mode.
     */
    private ArrayAdapter<Integer>   serialAdapter;
    /**
     * Backs the checkbox list used for the other types; it is null in single-tap mode, which the
     * search listener checks before filtering.
     */
    private DeviceListAdapter       deviceAdapter;
    private OnDeviceSelectionListener listener;
    /**
     * The first value is the device type and the second is the model, whose class follows the
     * type: AlphaModel for ALPHA, LegacyScanModel for REPEATER and ScanModel for LOGGER. The
     * filter methods and isHiscan cast it by that rule.
     */
    private Pair<DeviceType, ?>     selection;

    private List<? extends LoggerDevice> alphaDevices;

    private List<? extends NodeDevice> loggerDevices;

    private List<? extends VersionedMeasurement> repeaterDevices;

    /**
     * Starts empty, so a GALNEZO selection shows an empty list; toSerialNumbers never returns
     * null, so once it is replaced it stays non-null.
     */
    private List<Integer> serialNumbers = new ArrayList<>();

    /**
     * Rebuilds serialNumbers from the device list that matches the selected type. With no
     * selection, or a type such as GALNEZO, the previous list is kept.
     */
    @SuppressWarnings("unchecked")
    private void refreshSerialNumbers() {
        if (selection != null) {
            switch (selection.getFirst()) {
                case ALPHA:
                    serialNumbers = toSerialNumbers(filterAlpha(alphaDevices));
                    break;
                case REPEATER:
                    serialNumbers = toSerialNumbers(filterRepeater(repeaterDevices));
                    break;
                case LOGGER:
                    serialNumbers = toSerialNumbers(filterLogger(loggerDevices));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Keeps the device order and any duplicates; a null list gives an empty result instead of an
     * exception.
     */
    private List<Integer> toSerialNumbers(List<? extends Device> devices) {
        List<Integer> serialNumbers = new ArrayList<>();
        if (devices != null) {
            for (Device device : devices) {
                serialNumbers.add(device.getSerialNo());
            }
        }
        return serialNumbers;
    }

    /**
     * Keeps the devices whose type is the same object as the selected AlphaModel, compared with
     * ==. Each element is cast to LoggerDevice, so the list must hold only such devices. For
     * example, with models A and B and three devices typed A, B, A, the result holds the first and
     * third.
     */
    private List<Device<Date>> filterAlpha(List<? extends Device> devices) {
        AlphaModel alphaType = (AlphaModel) selection.getSecond();
        List<Device<Date>> filteredDevices = new ArrayList<>();
        if (devices != null) {
            for (Device device : devices) {
                if (((LoggerDevice) device).getType() == alphaType) {
                    filteredDevices.add(device);
                }
            }
        }
        return filteredDevices;
    }

    /**
     * Follows the same rule as filterAlpha, with elements cast to NodeDevice and matched against
     * the selected ScanModel.
     */
    private List<Device<Date>> filterLogger(List<? extends Device> devices) {
        ScanModel scanType = (ScanModel) selection.getSecond();
        List<Device<Date>> filteredDevices = new ArrayList<>();
        if (devices != null) {
            for (Device device : devices) {
                if (((NodeDevice) device).getType() == scanType) {
                    filteredDevices.add(device);
                }
            }
        }
        return filteredDevices;
    }

    /**
     * Follows the same rule as filterAlpha, with elements cast to VersionedMeasurement and matched
     * against the selected LegacyScanModel.
     */
    private List<Device<Date>> filterRepeater(List<? extends Device> devices) {
        LegacyScanModel scanType = (LegacyScanModel) selection.getSecond();
        List<Device<Date>> filteredDevices = new ArrayList<>();
        if (devices != null) {
            for (Device device : devices) {
                if (((VersionedMeasurement) device).getType() == scanType) {
                    filteredDevices.add(device);
                }
            }
        }
        return filteredDevices;
    }

    /**
     * Falls through to an empty title for GALNEZO and when no selection is set.
     */
    private String getSelectTitle() {
        if (selection != null) {
            switch (selection.getFirst()) {
                case ALPHA:
                    return getString(StringResources.Select_Alpha);
                case REPEATER:
                    return getString(StringResources.Select_Repeater);
                case LOGGER:
                    return getString(StringResources.Select_Logger);
            }
        }
        return "";
    }

    /**
     * Needs selection set beforehand, because it reads selection.getFirst() without a null check.
     * The click handler below picks its mode with the same test that later chooses the adapter.
     */
    private void setupViews(View view) {
        Button bNext = (Button) view.findViewById(ViewIds.bNext);
        bNext.setOnClickListener(this);
        // Next only confirms checkbox choices, so it is hidden in the single-tap modes.
        if (selection.getFirst() == DeviceType.ALPHA || isHiscan()) {
            bNext.setVisibility(View.GONE);
        }

        ListView listView = (ListView) view.findViewById(ViewIds.lvSelectData);
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            // In checkbox mode a tap flips the item's checked state and copies it onto the row's
            // checkbox through the ViewHolder stored as the row tag, so the visible row updates
            // without a list refresh.
            if (selection.getFirst() != DeviceType.ALPHA && !isHiscan()) {
                SelectableItem item = (SelectableItem) deviceAdapter.getItem(position);
                item.toggle();

                DeviceListAdapter.ViewHolder holder = (DeviceListAdapter.ViewHolder) view1.getTag();
                holder.checkBox.setChecked(item.isChecked());
            } else {
                // In single-tap mode the tapped serial is reported at once as a one-element list.
                List<Integer> serials = new ArrayList<>();
                serials.add(serialAdapter.getItem(position));
                listener.onSerialNumbersChosen(serials);
            }
        });

        // Must run before the adapters are built, since they are created from the rebuilt
        // serialNumbers.
        refreshSerialNumbers();

        if (getActivity() != null) {
            if (selection.getFirst() == DeviceType.ALPHA || isHiscan()) {
                // ArrayAdapter shows each Integer serial through its toString.
                serialAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, serialNumbers);
                listView.setAdapter(serialAdapter);
            } else {
                if (serialNumbers != null) {
                    // Each serial becomes an unchecked item labelled with its decimal text, for
                    // example 1042 becomes "1042"; onClick parses these labels back into integers.
                    List<SelectableItem> items = new ArrayList<>();
                    for (Integer serial : serialNumbers) {
                        items.add(new SelectableItem(String.valueOf(serial),false));
                    }
                    deviceAdapter = new DeviceListAdapter(getActivity(), items);
                    listView.setAdapter(deviceAdapter);
                }
            }
        }
    }

    /**
     * A LOGGER with the HISCAN model is handled like ALPHA, with single-tap selection and no Next
     * button.
     */
    private boolean isHiscan() {
        return selection.getFirst() == DeviceType.LOGGER && (ScanModel) selection.getSecond() == ScanModel.HISCAN;
    }

    /**
     * The setters return this so they can be chained; they take effect only if called before
     * onCreateView, where setupViews reads the lists.
     */
    public DeviceSelectionFragment setAlphaDevices(List<? extends LoggerDevice> alphaDevices) {
        this.alphaDevices = alphaDevices;
        return this;
    }

    public DeviceSelectionFragment setSelection(Pair<DeviceType, ?> selection) {
        this.selection = selection;
        return this;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast with a ClassCastException when the host activity does not implement
            // OnDeviceSelectionListener.
            listener = (OnDeviceSelectionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onClick(View view) {
        // Next is visible only in checkbox mode, where deviceAdapter has been built. The checked
        // labels are parsed back into serials in the order getSelectedItems returns them.
        if (view.getId() == ViewIds.bNext && listener != null) {
            List<String> selection = deviceAdapter.getSelectedItems();
            List<Integer> serials = new ArrayList<>(selection.size());
            for (String item : selection) {
                serials.add(Integer.parseInt(item));
            }

            listener.onSerialNumbersChosen(serials);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Search and add are offered for every type except ALPHA, HISCAN loggers included.
        if (this.selection.getFirst() != DeviceType.ALPHA) {
            inflater.inflate(MenuRes.menu_search, menu);
            inflater.inflate(MenuRes.menu_add, menu);

            try {
                if (getActivity() != null) {
                    // Get the SearchView and set the searchable configuration
                    SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
                    MenuItem searchMenuItem = menu.findItem(ViewIds.action_search);
                    SearchView searchView = (SearchView) searchMenuItem.getActionView();

                    if (searchView != null && searchManager != null) {
                        // Serials are numeric, so the search field opens a number keyboard.
                        searchView.setInputType(InputType.TYPE_CLASS_NUMBER);
                        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
                        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                            @Override
                            public boolean onQueryTextSubmit(String s) {
                                // Returning true marks the submit as handled, so SearchView does
                                // not launch a search intent; filtering already happens as the
                                // text changes.
                                return true;
                            }

                            @Override
                            public boolean onQueryTextChange(String newText) {
                                // Filters the checkbox list by the typed text; in HISCAN mode
                                // deviceAdapter is null and typing changes nothing.
                                if (deviceAdapter != null) {
                                    deviceAdapter.getFilter().filter(newText);
                                }
                                return true;
                            }
                        });
                    }
                }
            } catch (Exception exception) {
                // A failure here is only logged, and the menu items already inflated stay in
                // place.
                logger.error("Error filtering " + exception.getMessage());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setHostTitle(getSelectTitle());
        // The title is set from the selection before inflation, and setupViews wires the freshly
        // inflated view before it is returned.
        View view = inflater.inflate(AppLayouts.fragment_device_selection, container, false);
        setupViews(view);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that onClick and onOptionsItemSelected, which test for null, stop calling the
        // detached activity.
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // The add item reports only the selected device type, not the model.
        if (i == ViewIds.action_add_device && listener != null) {
            listener.onDeviceTypeChosen(selection.getFirst());
        }

        // Reports every item as handled, including ones this fragment does not act on.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public DeviceSelectionFragment setLoggerDevices(List<? extends NodeDevice> loggerDevices) {
        this.loggerDevices = loggerDevices;
        return this;
    }

    public DeviceSelectionFragment setRepeaterDevices(List<? extends VersionedMeasurement> repeaterDevices) {
        this.repeaterDevices = repeaterDevices;
        return this;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnDeviceSelectionListener {
        /**
         * Receives one serial from a single-tap pick, or every checked serial from Next, which is
         * an empty list when nothing is checked.
         */
        void onSerialNumbersChosen(List<Integer> serialNumbers);

        void onDeviceTypeChosen(DeviceType type);
    }
}
