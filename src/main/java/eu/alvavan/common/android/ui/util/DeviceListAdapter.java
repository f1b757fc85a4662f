/*
 * Shows SelectableItem objects as rows with a label and a checkbox, and lets the list be narrowed
 * by a text filter. The adapter keeps the full list given to the constructor and a separate
 * visible list. ItemFilter builds a new visible list from the full one, and publishResults swaps
 * it in. Checkbox clicks write the checked state straight into the item, so getSelectedItems,
 * which reads the full list, also reports checked items that are currently filtered out.
 */
package eu.alvavan.common.android.ui.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import app.resources2.AppLayouts;
import app.resources2.ViewIds;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends BaseAdapter implements Filterable  {

    private LayoutInflater inflater;
    /**
     * The list passed to the constructor, held by reference; filtering reads it but never changes
     * it.
     */
    private List<SelectableItem> allItems;
    /**
     * Rows currently shown. It starts as a copy of allItems and is replaced as a whole by each
     * filter result.
     */
    private List<SelectableItem> items = new ArrayList<>();
    private Filter filter;

    public DeviceListAdapter(Context context, List<SelectableItem> items) {

        inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        this.allItems = items;
        this.items.addAll(this.allItems);
        filter = new ItemFilter(this);

    }

    /**
     * Row views cached in the row's tag, so recycled rows skip the findViewById lookups.
     */
    public static class ViewHolder{
        public TextView label;
        public CheckBox checkBox;
    }

    public List<String> getSelectedItems() {
        List<String> result = new ArrayList<>();
        for(SelectableItem item :allItems) {
            if (item.isChecked()) {
                result.add(item.getLabel());
            }
        }

        return result;
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions in the visible list, so they change whenever the filter changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final SelectableItem listItem = items.get(position);
        ViewHolder viewHolder;

        if (convertView == null) {

            viewHolder = new ViewHolder();
            convertView = inflater.inflate(AppLayouts.listview_with_checkbox, parent, false);

            viewHolder.label = (TextView) convertView.findViewById(ViewIds.tvSelectItem);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(ViewIds.cbSelectItem);
            viewHolder.checkBox.setChecked(false);
            convertView.setTag(viewHolder);

            // The listener is set once per inflated row and finds its item through the checkbox
            // tag. That tag is reset each time the row is bound, so a recycled row updates the
            // item it now shows.
            viewHolder.checkBox.setOnClickListener((v)-> {
                    CheckBox cb = (CheckBox) v ;
                    SelectableItem contact = (SelectableItem) cb.getTag();
                    contact.setChecked(cb.isChecked()); });

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if(listItem != null) {
            viewHolder.checkBox.setTag(listItem);
            // A recycled row still carries the previous item's check state, so the state is always
            // set from the current item.
            viewHolder.checkBox.setChecked(listItem.isChecked());
            viewHolder.label.setText(listItem.getLabel());
        }

        return convertView;
    }


    private class ItemFilter extends Filter {
        private DeviceListAdapter adapter;

        private ItemFilter(DeviceListAdapter adapter) {
            super();
            this.adapter = adapter;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            List<SelectableItem> filtered = new ArrayList<>();

            FilterResults results = new FilterResults();
            // An empty constraint restores the full list.
            if (constraint.length() == 0) {
                filtered.addAll(adapter.allItems);
            } else {
                // Matching is a case-insensitive substring test on the label; e.g. "Ab " becomes
                // "ab" and matches "Lab-1". Items with a null label are never added in this
                // branch.
                String filterPattern = constraint.toString().toLowerCase().trim();
                for (SelectableItem item : adapter.allItems) {
                    if (item.getLabel() != null && item.getLabel().toLowerCase().contains(filterPattern)) {
                        filtered.add(item);
                    }
                }
            }
            results.values = filtered;
            results.count = filtered.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Swap in the list built in performFiltering on the UI thread.
            adapter.items = (List<SelectableItem>) results.values;
            adapter.notifyDataSetChanged();
        }
    }

}
