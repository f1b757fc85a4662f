/*
 * Map marker for a GPS fix whose drawable must be chosen before the superclass is constructed. A
 * static helper compares the fix's accuracy with the "threshold_red" preference and returns the
 * red or the yellow leak marker id. The fix's satellite count is kept as the item's value.
 */
package overlay.item;

import android.content.Context;

import app.pipe.config.PrefsUtil;
import app.resources2.DrawableIds;
import app.gps.GpsFix;

public class CorrelationLeakSymbol extends SymbolItem {

    private int value;

    public CorrelationLeakSymbol(GpsFix correlationSet, Context context, double scale) {
        super("CorrelationLeakSymbol", correlationSet.getPosition(), context, scale,
                markerForThreshold(context, correlationSet.getAccuracy()) );

        this.value = correlationSet.getSatelliteCount();

    }

    // Red marker once the value reaches the "threshold_red" preference, yellow otherwise
    private static int markerForThreshold(Context context, double threshold) {
        // This helper has to be static because it runs inside the super(...) argument list, before
        // the instance exists. An absent or empty preference gives yellow, and a non-numeric one
        // throws NumberFormatException.
        String thresholdRedPref = PrefsUtil.getPrefString(context, "threshold_red");
        if (thresholdRedPref != null && !thresholdRedPref.isEmpty()) {
            double thresholdRed = Double.parseDouble(thresholdRedPref);
            if (threshold >= thresholdRed) {

                return DrawableIds.marker_leak_red;
            }
        }

        return DrawableIds.marker_leak_yellow;
    }

    public int getValue() {
        return value;
    }
}
