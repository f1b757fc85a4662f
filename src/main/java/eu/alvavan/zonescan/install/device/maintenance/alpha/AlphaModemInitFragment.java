/*
 * Shows the first four formatted entries of a modem init time table as a plain list of rows. The
 * data is set from outside and rendered on resume through the base class's refresh, which asks
 * getRows for the content.
 */
package eu.alvavan.zonescan.install.device.maintenance.alpha;

import app.ui.base2.DataDisplayFragment;
import app.galnezo.LogTimeTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlphaModemInitFragment extends DataDisplayFragment {



    private LogTimeTable modemData;




    /**
     * Each row has the single key data, holding entries 0 to 3 in order; without modem data the
     * list is empty.
     */
    @Override
    protected List<Map<String, String>> getRows() {
        List<Map<String,String>> rows = new ArrayList<>();
        if( modemData != null ) {
            Map<String,String> mapRow = new HashMap<>();
            mapRow.put("data",modemData.formatEntry(0));
            rows.add(mapRow);

            mapRow = new HashMap<>();
            mapRow.put("data",modemData.formatEntry(1));
            rows.add(mapRow);

            mapRow = new HashMap<>();
            mapRow.put("data",modemData.formatEntry(2));
            rows.add(mapRow);

            mapRow = new HashMap<>();
            mapRow.put("data",modemData.formatEntry(3));
            rows.add(mapRow);
        }
        return rows;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The rows are built here, as AlphaSettingsListFragment builds its own.
        refresh();
    }

    public void setModemData(LogTimeTable modemData) {
        this.modemData = modemData;
    }

}
