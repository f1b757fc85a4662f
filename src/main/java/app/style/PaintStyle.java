/*
 * Style that also keeps an Android Paint; stroke width reaches both, anti-alias and colour only
 * the Paint.
 */
package app.style;

import android.graphics.Paint;

public class PaintStyle extends StyleBase {

    private final Paint paint = new Paint();

    @Override
    public void setStrokeWidth(int strokeWidth) {
        super.setStrokeWidth(strokeWidth);

        paint.setStrokeWidth(strokeWidth);
    }

    public void setAntiAlias(boolean antiAlias) {
        paint.setAntiAlias(antiAlias);
    }

    /**
     * The inherited colour is untouched, so getColor won't reflect this.
     */
    public void setPaintColor(int color) {
        paint.setColor(color);
    }
}
