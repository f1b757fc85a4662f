/*
 * Draws a filled circle at the selected item's position. Its radius is taken from the style when
 * the layer is created, and it has no outline because the stroke paint is null. The position is
 * also fixed at construction.
 */
package overlay.layer;

import org.mapsforge.core.graphics.Style;
import org.mapsforge.map.layer.overlay.Circle;

import app.map.GeoConverter;
import app.map.GraphicsUtil;
import app.map.MapItemType;
import overlay.item.OverlayItem;
import overlay.item.SelectionSymbol;

/**
 * The disc around a selected item: the symbol's width (its size's radius) times its scale, in
 * screen pixels whatever the zoom, filled with the symbol's translucent colour.
 */
public class SelectionLayer extends Circle implements TypedLayer, ItemLayer {

    private final MapItemType type;
    private final SelectionSymbol item;

    public SelectionLayer(MapItemType type, SelectionSymbol item) {
        super(GeoConverter.toLatLong(item.getLayer()), (float) (item.getStyle().getWidth() * item.getStyle().getScale()),
                GraphicsUtil.createPaint(item.getStyle().getColor(), 0, Style.FILL), null);
        this.type = type;
        this.item = item;
    }

    @Override
    public MapItemType getType() {
        return type;
    }

    @Override
    public OverlayItem getItem() {
        return item;
    }

    @Override
    protected int getRadiusInPixels(double latitude, byte zoomLevel) {
        // Overridden so that latitude and zoom are ignored and the radius is multiplied only by
        // the display scale factor: width 10 and scale 1.5 give a radius of 15, which is 30 pixels
        // at scale factor 2.
        return Math.round(getRadius() * displayModel.getScaleFactor());
    }
}
