package app.map;

import android.graphics.drawable.Drawable;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

import app.geo.model.BoundingBox2;

/**
 * Utility functions for common Mapsforge graphic asset operations to hide some of the complicated logic.
 */
public class GraphicsUtil {

    /**
     * Creates a {@link Bitmap} for generic use in a drawing library from an Android drawable.
     * @param drawable
     *      The Android Drawable.
     * @return
     *      The Bitmap.
     */
    public static Bitmap toBitmap(Drawable drawable) {
        Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(drawable);

        // Increment the use count of the bitmap.
        bitmap.incrementRefCount();

        // The caller owns the reference added above and must decrement it when the bitmap is no
        // longer needed.
        return bitmap;
    }

    /**
     * Creates a {@link Paint} object using the global static {@link AndroidGraphicFactory}.
     * @param colour
     *        The colour of the paint.
     * @param width
     *        The stroke width of the paint.
     * @param style
     *        The style of the paint.
     * @return
     *        The {@link Paint}.
     */
    public static Paint createPaint(int colour, int width, Style style) {
        // Each call creates a new Paint from the shared factory; nothing is cached between
        // callers.
        Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
        paint.setColor(colour);
        paint.setStrokeWidth(width);
        paint.setStyle(style);

        return paint;
    }

    /**
     * Convenience function to convert a {@link BoundingBox} to a {@link BoundingBox2}.
     * @param boundingBox
     *        The {@link BoundingBox}.
     * @return
     *        The {@link BoundingBox2}.
     */
    public static BoundingBox2 toGeoBounds(BoundingBox boundingBox) {
        // Copied field for field in the order min latitude, min longitude, max latitude, max
        // longitude.
        return new BoundingBox2(boundingBox.minLatitude, boundingBox.minLongitude,
                boundingBox.maxLatitude, boundingBox.maxLongitude);
    }
}
