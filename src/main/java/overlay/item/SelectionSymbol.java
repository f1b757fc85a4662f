/*
 * Overlay that draws the circle around a selected item. The constructor builds a WidthStyle whose
 * width is the radius of the chosen SelectionSize. Its colour joins the style's alpha to a fixed
 * RGB value, and the given scale is then applied.
 */
package overlay.item;

import android.content.Context;
import android.graphics.Color;

import app.geo.model.GeoCoord;
import app.style.WidthStyle;

/** Circle drawn around the selected symbol. */
public class SelectionSymbol extends OverlayItem {
    private WidthStyle style;

    public SelectionSymbol(Context context, double scale, GeoCoord mP, SelectionSize selectionSize) {
        super("SelectionSymbol", "Selection Overlay Item", mP, context);
        this.style = null;
        this.style = new WidthStyle();

        style.setWidth(selectionSize.getRadius());

        // Style's alpha in front of the fixed RGB 4d1b7b
        String hex = Integer.toHexString(style.getAlpha());
        // For an alpha of 128, toHexString gives "80" and the colour string becomes "#804d1b7b".
        style.setColor(Color.parseColor("#" + hex + "4d1b7b"));
        style.setScale(scale);
    }

    public WidthStyle getStyle() {
        return this.style;
    }

    public enum SelectionSize {
        CIRCLE_1(10),
        CIRCLE_2(12f),
        CIRCLE_3(25f);

        private float radius;

        SelectionSize(float radius) {
            this.radius = radius;
        }

        public float getRadius() {
            return radius;
        }
    }
}
