/*
 * Adapts a list of ListItem entries to rows of usb_comm_item_row, each showing the item's icon and
 * label. The list is held by reference, not copied.
 */
package eu.alvavan.zonescan.install.nbiot.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import eu.alvavan.zonescan.install.R;

import java.util.List;

class StatusListAdapter extends BaseAdapter {
    private final List<ListItem> items;

    StatusListAdapter(List<ListItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater vi = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // When the inflater service is available, a fresh row is inflated on every call and
        // replaces convertView.
        if (vi != null) {
            convertView = vi.inflate(R.layout.usb_comm_item_row, null);
        }

        ListItem i = items.get(position);
        ImageView imageView = convertView.findViewById(R.id.ivStatus);
        imageView.setImageDrawable(i.getIcon());
        TextView textView = convertView.findViewById(R.id.tvStatusMessage);
        textView.setText(i.getLabel());

        return convertView;
    }
}
