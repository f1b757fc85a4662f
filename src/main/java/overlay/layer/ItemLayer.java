/*
 * Gives map code the overlay item a layer was built from.
 */
package overlay.layer;

import overlay.item.OverlayItem;

/**
 * A map layer drawn from an overlay item.
 */
public interface ItemLayer {

    OverlayItem getItem();
}
