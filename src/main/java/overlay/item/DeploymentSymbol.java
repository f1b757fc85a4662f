/*
 * Symbol item that records an integer grid cell (gridX, gridY) alongside its geographic position.
 * The two constructors differ only in the drawable they take: one takes a resource id, which
 * SymbolItem loads, and the other a ready Drawable.
 */
package overlay.item;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.geo.model.GeoCoord;

/** Symbol on the deployment map with its grid position. */
public class DeploymentSymbol extends SymbolItem {

    /**
     * Grid indices are set once in the constructor and have no setters.
     */
    private int gridX;
    private int gridY;

    public int getGridX(){ return gridX;}
    public int getGridY() {
        return gridY;
    }

    public DeploymentSymbol(int gridX, int gridY, GeoCoord mP, Context context, double scale,
                            int drawable) {
        super("DeploymentSymbol", mP, context, scale, drawable);
        this.gridX = gridX;
        this.gridY = gridY;
    }

    public DeploymentSymbol(int gridX, int gridY, GeoCoord mP, Context context, double scale,
                            Drawable drawable) {
        super("DeploymentSymbol", mP, context, scale, drawable);
        this.gridX = gridX;
        this.gridY = gridY;
    }

}
