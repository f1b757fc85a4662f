/*
 * Overlay item drawn as a Drawable, with a StyleBase that carries the given scale. One constructor
 * loads the drawable from a resource id through the item's Context, and the other takes a ready
 * Drawable.
 */
package overlay.item;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.geo.model.GeoCoord;
import app.style.StyleBase;

public class SymbolItem extends OverlayItem {

    private Drawable drawable;
    private StyleBase style;

    public SymbolItem(String uid, GeoCoord mP, Context context, double scale, int drawable) {
        super(uid, "", mP, context);
        this.style = new StyleBase();
        this.style.setScale(scale);
        this.drawable = loadDrawable(drawable);
    }

    /**
     * Uses the single-argument Resources.getDrawable, which applies no theme. An unknown id throws
     * Resources.NotFoundException.
     */
    private Drawable loadDrawable(int drawable) {
        return getContext().getResources().getDrawable(drawable);
    }

    public Drawable getDrawable2() {
        return this.drawable;
    }

    public SymbolItem(String uid, GeoCoord mP, Context context, double scale, Drawable drawable) {
        super(uid, "", mP, context);
        this.style = new StyleBase();
        this.style.setScale(scale);
        // The given Drawable is stored as it is, without being loaded again or copied.
        this.drawable = drawable;
    }
}
