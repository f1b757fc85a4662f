/*
 * Binds a list of satellite maps to rows of the alpha GPS layout, writing four text columns per
 * row. It can also tint each row from a bit in the row's binary status string. The tint applies
 * only when the flag passed in through setRowBackgroundFlag is at least 221.
 */
package eu.alvavan.zonescan.install.device.maintenance.alpha;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import eu.alvavan.zonescan.install.R;

import java.util.List;
import java.util.Map;

public class AlphaGpsRowAdapter extends BaseAdapter {

    private final Context context;
    private List<Map<String, String>> rows;
    private LayoutInflater inflater;
    /**
     * Status of the row being bound; every getView call overwrites it, so it only has meaning
     * inside that call.
     */
    private int status;
    private int flag;

    public AlphaGpsRowAdapter(Context context, List<Map<String, String>> rows) {
        this.context = context;
        this.rows = rows;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private boolean isStatusFlagSet() {
        // Tests bit 6, value 64. Example: status "1000000" parses to 64, so the bit is set;
        // "111111" parses to 63, so it is not.
        return (status & 0x40) != 0;
    }

    protected void setRowBackgroundFlag(int flag) {
        this.flag = flag;
    }

    @Override
    public int getCount() {
        return this.rows.size();
    }

    @Override
    public Object getItem(int i) {
        return this.rows.get(i);
    }

    @Override
    public long getItemId(int i) {
        return (long) i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View rowView;
        // Reuses the recycled row when the list supplies one, inflating a new one only otherwise.
        if (view == null) {
            rowView = this.inflater.inflate(R.layout.alpha_gps_row, viewGroup, false);
        } else {
            rowView = view;
        }

        TextView tvPRN = (TextView) rowView.findViewById(R.id.tvPRN);
        TextView tvSNR = (TextView) rowView.findViewById(R.id.tvSNR);
        TextView tvElevation = (TextView) rowView.findViewById(R.id.tvElevation);
        TextView tvAzimuth = (TextView) rowView.findViewById(R.id.tvAzimuth);

        Map<String, String> mapRow = this.rows.get(i);
        tvPRN.setText(mapRow.get("PRN"));
        tvSNR.setText(mapRow.get("SNR"));
        tvElevation.setText(mapRow.get("Elevation"));
        tvAzimuth.setText(mapRow.get("Azimuth"));
        // the status bits are stored as a binary string
        this.status = Integer.parseInt(mapRow.get("Status"), 2);

        // Rows are coloured only when the flag is 221 or more; below that the layout's own
        // background stays. A missing or non-binary Status value makes parseInt throw before this
        // point.
        if( flag >= 221) {
            if (isStatusFlagSet()) {
                rowView.setBackgroundColor(context.getResources().getColor(R.color.colorAccent));
            } else {
                rowView.setBackgroundColor(context.getResources().getColor(R.color.white));
            }
        }
        return rowView;
    }
}
