/*
 * Gives map code the MapItemType a layer was created for.
 */
package overlay.layer;

import app.map.MapItemType;

/**
 * A map layer that knows which kind of map item it shows.
 */
public interface TypedLayer {

    MapItemType getType();
}
