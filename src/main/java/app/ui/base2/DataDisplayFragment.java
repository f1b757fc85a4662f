/*
 * Abstract list fragment that shows title/data rows supplied by a subclass. onCreateView binds a
 * SimpleAdapter to the internal list, and refresh replaces that list's contents with getRows and
 * redraws it.
 */
package app.ui.base2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import app.resources2.AppLayouts;
import app.resources2.ViewIds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class DataDisplayFragment extends BaseFragment {
    /**
     * Each map needs "title" and "data" keys to match the adapter columns.
     */
    protected abstract List<Map<String, String>> getRows();

    private List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
    private SimpleAdapter adapter;

    /**
     * Only valid after onCreateView, since adapter is null before that; the rows are copied so the
     * adapter keeps its own list.
     */
    public void refresh() {
        rows.clear();
        rows.addAll(getRows());
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(AppLayouts.fragment_data_display, container,
                false);
        ListView listView = (ListView) view.findViewById(ViewIds.lvDeviceInfo);

        // Specify the columns we want to display in the result
        String[] from = new String[]{"title", "data"};

        // Specify the corresponding layout elements where we want the columns to go
        int[] to = new int[]{ViewIds.tvDataKey, ViewIds.tvDataValue};

        // Bound to the rows field, which refresh edits in place.
        adapter = new SimpleAdapter(getActivity(), rows,
                AppLayouts.data_row, from, to);
        listView.setAdapter(adapter);
        return view;
    }
}
