/*
 * Shows a symbol item as a mapsforge marker whose bitmap and pixel offsets are fixed when the
 * layer is made. update re-reads only the item's position and requests a redraw.
 */
package overlay.layer;

import org.mapsforge.map.layer.overlay.Marker;

import app.map.GeoConverter;
import app.map.GraphicsUtil;
import app.map.MapItemType;
import overlay.item.OverlayItem;
import overlay.item.SymbolItem;

/**
 * The icon of a symbol item as a marker at the item's position, shifted by its offsets.
 */
public class DeploymentLayer extends Marker implements TypedLayer, ItemLayer {

    private final MapItemType type;
    private final SymbolItem item;

    public DeploymentLayer(MapItemType type, SymbolItem item) {
        super(GeoConverter.toLatLong(item.getLayer()), GraphicsUtil.toBitmap(item.getDrawable2()),
                item.getOffsetX(), item.getOffsetY());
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

    public void update() {
        // Call this after the item moves; the marker stays at its old place until then.
        setLatLong(GeoConverter.toLatLong(item.getLayer()));
        requestRedraw();
    }
}
