/*
 * Backs the log list with every entry plus a filtered view of them, and the list only ever reads
 * the filtered one. A search string goes through LogFilter, which builds a new matching list off
 * the UI thread, swaps it in and asks the list to redraw. Each row shows module, time and message,
 * with an icon chosen from the entry's log level.
 */
package eu.alvavan.zonescan.install.device.maintenance;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import eu.alvavan.common.android.ui.util.PreferenceHelper;
import eu.alvavan.zonescan.install.R;
import eu.alvavan.zonescan.install.device.status.DeviceDetails;

import app.log.parse.LogLevel;

import java.util.ArrayList;
import java.util.List;

public class LogListAdapter extends BaseAdapter implements Filterable {

    private LayoutInflater inflater;
    private Filter filter;

    private Drawable errorIcon;
    private Drawable infoIcon;
    private Drawable warningIcon;
    private Drawable okIcon;

    /**
     * The caller's list, kept as the source for every filter pass.
     */
    private List<DeviceDetails> allEntries;
    /**
     * What the list actually shows. It starts as a copy of all entries, so everything is visible
     * before any search.
     */
    private List<DeviceDetails> filteredEntries = new ArrayList<>();

    LogListAdapter(Context context, List<DeviceDetails> entries) {
        super();

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.allEntries = entries;
        this.filteredEntries.addAll(allEntries);

        filter = new LogFilter(this);

        // Create the status icons
        errorIcon = PreferenceHelper.scaleDrawable(context, context.getDrawable(R.drawable.status_error), 0.5f);
        infoIcon = PreferenceHelper.scaleDrawable(context, context.getDrawable(R.drawable.status_info), 0.75f);
        warningIcon = PreferenceHelper.scaleDrawable(context, context.getDrawable(R.drawable.status_warning), 0.5f);
        okIcon = PreferenceHelper.scaleDrawable(context, context.getDrawable(R.drawable.status_ok), 0.5f);
    }

    /**
     * Alert, critical, emergency and error share the error icon, and warning and notice share the
     * warning icon. Info has its own icon, while debug and any other level get the ok icon.
     */
    private Drawable levelIcon(LogLevel level) {
        Drawable icon = null;
        switch (level) {
            case LOG_ALERT: icon = errorIcon; break;
            case LOG_CRITICAL: icon = errorIcon; break;
            case LOG_DEBUG: icon = okIcon; break;
            case LOG_EMERGENCY: icon = errorIcon; break;
            case LOG_ERROR: icon = errorIcon; break;
            case LOG_INFO: icon = infoIcon; break;
            case LOG_NOTICE: icon = warningIcon; break;
            case LOG_WARNING: icon = warningIcon; break;
            default: icon = okIcon; break;
        }
        return icon;
    }

    @Override
    public int getCount() {
        return filteredEntries.size();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public Object getItem(int position) {
        return filteredEntries.get(position);
    }

    /**
     * Ids follow the position in the filtered list, so the same entry gets a different id after
     * filtering.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        DeviceDetails entry = filteredEntries.get(position);
        // A new row is inflated only when no recycled one is given. Its views are looked up once
        // and kept in the tag, so reuse skips findViewById.
        if (convertView == null) {
            holder = new LogListAdapter.ViewHolder();
            convertView = inflater.inflate(R.layout.log_file_item_row, parent, false);
            holder.moduleText = (TextView)convertView.findViewById(R.id.tvLogModule);
            holder.timeText = (TextView) convertView.findViewById(R.id.tvLogTime);
            holder.messageText = (TextView) convertView.findViewById(R.id.tvLogMessage);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (entry != null) {
            holder.moduleText.setText(entry.getName());
            holder.moduleText.setCompoundDrawablesWithIntrinsicBounds(levelIcon(entry.getRecord()), null, null, null);
            holder.timeText.setText(entry.getId());
            holder.messageText.setText(entry.getAddress());
        }

        return convertView;
    }

    public static class ViewHolder {
        TextView moduleText;
        TextView timeText;
        TextView messageText;
    }

    /**
     * Non-static, so publishResults writes the enclosing adapter's filteredEntries directly.
     */
    private class LogFilter extends Filter {

        private LogListAdapter adapter;

        private LogFilter(LogListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<DeviceDetails> filtered = new ArrayList<>();
            FilterResults results = new FilterResults();
            // An empty query brings back all entries.
            if (constraint.length() == 0) {
                filtered.addAll(adapter.allEntries);
            }
            else {
                // The pattern is lowercased and trimmed, so the query "Radio " matches a message
                // containing "radio". A query of only spaces trims to an empty pattern, which
                // every non-null message or module contains.
                String filterPattern = constraint.toString().toLowerCase().trim();
                // The message is checked before the module, and the else keeps an entry that
                // matches both from being added twice.
                for(DeviceDetails entry : adapter.allEntries) {
                    //if message matches return the entry
                    if (entry.getAddress() != null && entry.getAddress().toLowerCase().contains(filterPattern)) {
                        filtered.add(entry);
                    }
                    //if module matches return the entry
                    else if (entry.getName() != null && entry.getName().toLowerCase().contains(filterPattern)) {
                        filtered.add(entry);
                    }
                }
            }

            // results carries a new list. publishResults hands it to the adapter on the UI thread
            // and triggers a redraw.
            results.values = filtered;
            results.count = filtered.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the shown list rather than changing it, so a filter pass never alters
            // allEntries.
            filteredEntries = (List<DeviceDetails>) results.values;
            adapter.notifyDataSetChanged();
        }
    }
}
