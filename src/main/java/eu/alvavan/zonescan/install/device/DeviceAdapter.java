/*
 * Shows a list of device items as cards in a RecyclerView, with a text filter on serial number and
 * sorting in place. The adapter keeps two lists: allDevices, the list passed in, and devices, a
 * copy that is what gets counted and bound. DeviceFilter builds a subset from allDevices on a
 * worker thread, and publishResults replaces the content of devices with it on the UI thread.
 * sortDevices reorders devices directly. onBindViewHolder fills each card according to the item's
 * concrete type, picks a marker icon through loadIcon and sends clicks to the optional
 * OnDeviceClickListener.
 */
package eu.alvavan.zonescan.install.device;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.map.MapItemType;
import app.map.MapUtils;
import app.map.MarkerIconCache;
import app.pipe.config.SortOrder;
import app.selection.SelectionManager;

import eu.alvavan.zonescan.install.R;
import eu.alvavan.zonescan.install.device.status.DeviceItem;
import eu.alvavan.zonescan.install.device.status.LoggerItem;
import eu.alvavan.zonescan.install.device.status.MeasurementStatusItem;
import eu.alvavan.zonescan.install.device.status.RepeaterItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adapter to display a list of devices in a RecyclerView
 */
public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> implements Filterable {

    /**
     * Class to hold the view in ViewHolder
     */
    static class DeviceViewHolder extends RecyclerView.ViewHolder {

        TextView number;
        TextView linkInfo;
        TextView additionalInfo;
        TextView antennaInfo;
        ImageView photo;
        Button mapButton;

        /**
         * showButton hides the map button with GONE, so it takes no space in the card; the choice
         * is fixed when the holder is created, from the adapter's showMapButton.
         */
        DeviceViewHolder(View itemView, boolean showButton) {
            super(itemView);

            CardView cv = itemView.findViewById(R.id.cv);
            number = itemView.findViewById(R.id.tvDevice);
            linkInfo = itemView.findViewById(R.id.tvLinkInfo);
            additionalInfo = itemView.findViewById(R.id.tvAdditionalInfo);
            antennaInfo = itemView.findViewById(R.id.tvAntennaInfo);
            photo = itemView.findViewById(R.id.ivPhoto);
            mapButton = itemView.findViewById(R.id.ibShowMap);
            mapButton.setVisibility(showButton ? View.VISIBLE : View.GONE);

        }
    }

    /**
     * Matches on serial number only; it reads allDevices through the adapter reference and writes
     * the outer devices list.
     */
    private class DeviceFilter extends Filter {

        private DeviceAdapter adapter;

        private DeviceFilter(DeviceAdapter adapter) {
            super();
            this.adapter = adapter;
        }

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            final List<DeviceItem> filtered = new ArrayList<>();
            final FilterResults results = new FilterResults();
            // An empty query copies every device in allDevices order, which also drops any order
            // set earlier by sortDevices.
            if (charSequence.length() == 0) {
                filtered.addAll(adapter.allDevices);
            } else {
                // The query is trimmed, so " 12 " searches for "12".
                final String filterPattern = charSequence.toString().toLowerCase().trim();

                for (final DeviceItem card : adapter.allDevices) {
                    // A plain substring match on the decimal serial: "12" keeps serials 4123 and
                    // 120 but not 1302. Items with a null serial never match a non-empty query.
                    if (card.getSerialNo() != null && card.getSerialNo().toString().contains(filterPattern)) {
                        filtered.add(card);
                    }
                }
            }
            results.values = filtered;
            results.count = filtered.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // The shown devices list is rebuilt here on the UI thread from the filtered result,
            // then the adapter redraws from it.
            devices.clear();
            // performFiltering always stores a List<DeviceItem> in values, and this cast relies on
            // that.
            devices.addAll((List<DeviceItem>) filterResults.values);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The items on screen, in display order; getItemCount and onBindViewHolder index into it,
     * filtering replaces its content and sortDevices reorders it.
     */
    private List<DeviceItem> devices;
    /**
     * The constructor's list, kept by reference and not modified here; every filter run starts
     * from it.
     */
    private List<DeviceItem> allDevices;
    private Context context;
    private Filter filter;
    private OnDeviceClickListener listener;
    private boolean showMapButton;
    /**
     * Icons and colors are resolved once in the constructor and reused for every row.
     */
    private Drawable infoIcon;
    private Drawable linkIcon;
    private int headlineColor;
    private int redColor;

    /**
     * Helper function to load the corresponding icon for a given device item
     * @param type type of the device
     * @param device device object
     * @return icon as drawable
     */
    private Drawable loadIcon(MapItemType type, DeviceItem device) {
        Drawable icon;

        int marker;

        // Markers are chosen in priority order. A logger in an NB-IoT selection gets a marker from
        // its reachability count even when device display is on. Otherwise the device-display
        // setting chooses between an RSSI-based install marker and a reachability-based signal
        // marker. The resulting id is then turned into a drawable through the shared
        // MarkerIconCache.
        if (type == MapItemType.LOGGER_INSTALL && SelectionManager.getInstance().isNbiot()) {
            marker = MapUtils.getNbiotMarker(device.getReachabilityCount());
        } else if (MapUtils.isDeviceDisplayEnabled(this.context)) {
            marker = MapUtils.getInstallMarker(type, device.getRssi());
        } else {
            marker = MapUtils.getSignalMarker(type, device.getReachabilityCount());
        }

        icon = MarkerIconCache.getInstance().getDrawable(marker);
        return icon;
    }

    /**
     * Constructor
     * @param context app context
     * @param data objects to display
     * @param showMapButton if true, a "map" button is shown
     */
    DeviceAdapter(Context context, List<DeviceItem> data, boolean showMapButton) {
        super();
        // allDevices refers to the caller's list while devices is a separate copy, so filtering
        // and sorting leave the caller's list untouched; later changes the caller makes to it only
        // show up after the next filter run.
        this.allDevices = data;
        this.context = context;
        this.devices = new ArrayList<>();
        this.devices.addAll(data);
        this.filter = new DeviceFilter(this);
        this.showMapButton = showMapButton;

        this.linkIcon = context.getDrawable(R.drawable.ic_link);
        this.infoIcon = context.getDrawable(R.drawable.ic_info_outline);
        this.headlineColor = context.getResources().getColor(R.color.dark_headline);
        this.redColor = context.getResources().getColor(R.color.red);
    }

    /**
     * Get the filter interface
     * @return filter
     */
    @Override
    public Filter getFilter() {
        return this.filter;
    }

    /**
     * Interface to get notified about click events
     */
    interface OnDeviceClickListener {
        void onMapClick(DeviceItem item);
        void onItemClick(DeviceItem item);
    }

    /**
     * Get the number of elements in the list
     * @return number of displayed devices
     */
    @Override
    public int getItemCount() {
        return this.devices.size();
    }

    /**
     * Initialize a view layout
     * @param deviceViewHolder holder obj.
     * @param i position in list
     */
    @Override
    public void onBindViewHolder(@NonNull DeviceViewHolder deviceViewHolder, int i) {
        // The position indexes the filtered and sorted devices list, not allDevices.
        final DeviceItem device = this.devices.get(i);
        final String numText = Integer.toString(device.getSerialNo());

        //device number
        deviceViewHolder.number.setText(numText);
        // Unassigned devices have their number shown in red.
        deviceViewHolder.number.setTextColor(device.isAssigned() ? headlineColor : redColor);

        // link message
        deviceViewHolder.linkInfo.setText("");

        // additional message
        deviceViewHolder.additionalInfo.setText(device.getName());
        // Holders are recycled, so the link text is cleared above and the antenna line hidden
        // below as defaults; without that, a row could keep text from the item bound to it before.
        deviceViewHolder.additionalInfo.setCompoundDrawablesRelativeWithIntrinsicBounds(infoIcon, null, null, null);

        // antenna message
        deviceViewHolder.antennaInfo.setVisibility(View.INVISIBLE);

        // Alphas
        if (device instanceof MeasurementStatusItem) {
            // The three type checks are separate ifs, and each sets the photo, link text and link
            // icon for its type. Alphas keep the antenna line hidden and take their link icon from
            // the item's own status.
            MeasurementStatusItem meas = (MeasurementStatusItem) device;
            deviceViewHolder.linkInfo.setText(meas.getStatusText(deviceViewHolder.linkInfo.getContext()));
            deviceViewHolder.antennaInfo.setText("");

            deviceViewHolder.photo.setImageDrawable(loadIcon(MapItemType.ALPHA_INSTALL, meas));
            deviceViewHolder.linkInfo.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    meas.getStatusIcon(deviceViewHolder.linkInfo.getContext()), null, null, null);
        }

        // Repeaters
        if (device instanceof RepeaterItem) {
            RepeaterItem rep = (RepeaterItem) device;
            // Repeaters and loggers both show the antenna line, but fill it differently: repeaters
            // with antenna text and loggers with assignment text. The link line shows repeater
            // assignment text or logger signal text.
            deviceViewHolder.antennaInfo.setVisibility(View.VISIBLE);
            deviceViewHolder.linkInfo.setText(rep.getAssignmentText(deviceViewHolder.linkInfo.getContext()));
            deviceViewHolder.antennaInfo.setText(rep.getAntennaText(deviceViewHolder.antennaInfo.getContext()));

            deviceViewHolder.photo.setImageDrawable(loadIcon(MapItemType.REPEATER_INSTALL, device));
            deviceViewHolder.linkInfo.setCompoundDrawablesRelativeWithIntrinsicBounds(linkIcon, null, null, null);
        }

        // Loggers
        if (device instanceof LoggerItem) {
            LoggerItem log = (LoggerItem) device;
            deviceViewHolder.antennaInfo.setVisibility(View.VISIBLE);
            deviceViewHolder.linkInfo.setText(log.getSignalText(deviceViewHolder.linkInfo.getContext()));
            deviceViewHolder.antennaInfo.setText(log.getAssignmentText(deviceViewHolder.antennaInfo.getContext()));

            deviceViewHolder.photo.setImageDrawable(loadIcon(MapItemType.LOGGER_INSTALL, device));
            deviceViewHolder.linkInfo.setCompoundDrawablesRelativeWithIntrinsicBounds(linkIcon, null, null, null);
        }

        // The lambdas capture this row's device. listener is read when the click happens, so
        // setListener works even after binding, and with no listener the click is ignored.
        deviceViewHolder.itemView.setOnClickListener(v -> {
            if(listener != null)
                listener.onItemClick(device);
        });

        deviceViewHolder.mapButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onMapClick(device);
            }
        });
    }

    /**
     * Load the view layout
     * @param viewGroup group
     * @param i view type
     * @return view holder
     */
    @Override
    @NonNull
    public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // this will load the view from our own layout
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.device_card_layout,viewGroup,false);
        return new DeviceViewHolder(view, this.showMapButton);
    }

    void setListener(OnDeviceClickListener listener) {
        this.listener = listener;
    }

    /**
     * Sorts only the displayed list and then redraws. allDevices keeps its order, so the next
     * filter run rebuilds devices unsorted. An unhandled order leaves the list as it is but still
     * notifies.
     */
    void sortDevices(SortOrder order) {
        switch (order) {
            case NUMBER_ASC:
                Collections.sort(this.devices, (card1, card2) -> Integer.compare(card1.getSerialNo(), card2.getSerialNo()));
                break;

            case NUMBER_DESC:
                Collections.sort(this.devices, (card1, card2) -> Integer.compare(card2.getSerialNo(), card1.getSerialNo()));
                break;

            // RSSI is sorted in inverse order
            case COLOR:
                // With device display on, stronger RSSI comes first, so -60 sorts before -85;
                // otherwise reachability count is ascending, so 0 comes before 3.
                if (MapUtils.isDeviceDisplayEnabled(this.context)) {
                    Collections.sort(this.devices, (c1, c2) -> Integer.compare(c2.getRssi(), c1.getRssi()));
                } else {
                    Collections.sort(this.devices, (o1, o2) -> Integer.compare(o1.getReachabilityCount(), o2.getReachabilityCount()));
                }
                break;

            default:
                //ignore
                break;

        }
        notifyDataSetChanged();
    }
}
