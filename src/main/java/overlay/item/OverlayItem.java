/*
 * Base class for map overlay items. It holds the geographic position and the Context, reads the
 * screen density once at construction, and keeps pixel offsets that start at zero. Subclasses use
 * getContext to reach resources and scalePoint to turn symbol outlines into density-scaled points.
 */
package overlay.item;

import android.content.Context;

import app.geo.model.GeoCoord;
import app.geometry.Point2D;

public class OverlayItem {
    private int offsetX = 0;
    private int offsetY = 0;
    private GeoCoord layer;
    private Context context;
    private int density;

    public OverlayItem(String uid, String name, GeoCoord layer, Context context) {
        this.layer = layer;
        this.context = context;
        // densityDpi is an integer dpi value such as 160 or 320, not a scale factor. It is read
        // only here, so later configuration changes do not reach this item.
        this.density = context.getResources().getDisplayMetrics().densityDpi;
    }

    /** Scales the point in place by the screen density (dpi). */
    public Point2D scalePoint(Point2D point2D){
        // The argument is changed and returned rather than copied, so scaling the same point twice
        // multiplies it by the density twice.
        point2D.x = density * point2D.x;
        point2D.y =  density * point2D.y;
        return point2D;
    }

    public Context getContext(){
        return context;
    }
    public GeoCoord getLayer() {
        return this.layer;
    }
    public int getOffsetX() {
        return this.offsetX;
    }
    public int getDensity(){
        return density;
    }
    public int getOffsetY() {
        return this.offsetY;
    }
    public void setOffsetX(int cX) {
        this.offsetX = cX;
    }
    public void setOffsetY(int cY) {
        this.offsetY = cY;
    }
    public void setLayer(GeoCoord mP) {
        this.layer = mP;
    }
}
