/*
 * A lazily created, single factory that turns an overlay item into a mapsforge layer, choosing the
 * layer class from the MapItemType passed in.
 */
package overlay.layer;

import org.mapsforge.map.layer.Layer;

import app.map.MapItemType;
import overlay.item.CorrelationLeakNoPipe;
import overlay.item.OverlayItem;
import overlay.item.SelectionSymbol;
import overlay.item.SymbolItem;
import overlay.item.TextSymbol;

/**
 * Makes the map layer for an overlay item: correlations, text labels and selection circles get
 * their own layers, every icon symbol (devices, loggers, pipe nodes, leaks, GPS position) a marker.
 */
public class LayerFactory {

    private static LayerFactory instance;

    private LayerFactory() {
    }

    public static LayerFactory getInstance() {
        if (instance == null) {
            instance = new LayerFactory();
        }
        return instance;
    }

    /**
     * The item is cast to the class the type implies, so a mismatched pair such as CORRELATION
     * with a plain SymbolItem throws ClassCastException. Every type without its own case becomes a
     * DeploymentLayer, and each layer keeps the type it was made with.
     */
    public Layer createLayer(MapItemType type, OverlayItem item) {
        switch (type) {
            case CORRELATION:
                return new CorrelationLayer(type, (CorrelationLeakNoPipe) item);
            case TEXT:
                return new TextLayer(type, (TextSymbol) item);
            case SELECTION:
                return new SelectionLayer(type, (SelectionSymbol) item);
            default:
                return new DeploymentLayer(type, (SymbolItem) item);
        }
    }
}
