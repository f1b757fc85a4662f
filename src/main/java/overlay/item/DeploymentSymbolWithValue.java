/*
 * Deployment symbol whose drawable comes from MapUtils.getDotMarker, built from the count, the
 * overflow-zone flag and the scale. The count is kept so that hasCount can tell whether one was
 * given.
 */
package overlay.item;

import android.content.Context;

import app.geo.model.GeoCoord;
import app.map.MapUtils;

/** Deployment symbol whose marker may carry a count. */
public class DeploymentSymbolWithValue extends DeploymentSymbol {

    /**
     * Null means no count was supplied.
     */
    private Integer count;

    public DeploymentSymbolWithValue(int gridX, int gridY, GeoCoord mP, Context context, double scale,
                                     Integer count,
                                     boolean isOverflowZoneSymbol) {
        super(gridX, gridY, mP, context, scale, MapUtils.getDotMarker(context, count, isOverflowZoneSymbol, scale));
            this.count = count;
    }

    public boolean hasCount() {
        return count != null;
    }
}
