/*
 * Text label overlay that stores its string together with a PaintStyle set to black, anti-aliased,
 * stroke width 2 and the given scale.
 */
package overlay.item;

import android.content.Context;
import android.graphics.Color;

import app.geo.model.GeoCoord;
import app.style.PaintStyle;

public class TextSymbol extends OverlayItem {

    private String text;
    private PaintStyle style;

    public TextSymbol(String text, GeoCoord mP, Context context, double scale) {
        // Concatenating with "" turns a null text into the name "null" instead of passing null.
        super("TextSymbol", "" + text, mP, context);
        this.style = null;
        this.text = text;
        this.style = new PaintStyle();
        style.setScale(scale);
        style.setStrokeWidth(2);
        style.setPaintColor(Color.BLACK);
        style.setAntiAlias(true);
    }

    public String getText() {
        return text;
    }
}
