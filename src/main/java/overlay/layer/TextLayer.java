/*
 * Draws a text symbol's label below its map position. The position is cached at construction and
 * refreshed only by update, which must be called when the item moves. getPosition, update and draw
 * share the object's lock, so draw uses the position most recently set. A new Paint is made on
 * every draw, so the text size follows the current display scale factor.
 */
package overlay.layer;

import org.mapsforge.core.graphics.Align;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Color;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layer;

import app.map.GeoConverter;
import app.map.MapItemType;
import overlay.item.OverlayItem;
import overlay.item.TextSymbol;

/**
 * The text of a text symbol in black, centred under the item's position (a device's serial number
 * under its marker).
 */
public class TextLayer extends Layer implements TypedLayer, ItemLayer {

    private static final float TEXT_SIZE = 12f;

    private final MapItemType type;
    private final TextSymbol item;
    private LatLong position;

    public TextLayer(MapItemType type, TextSymbol item) {
        this.type = type;
        this.item = item;
        this.position = GeoConverter.toLatLong(item.getLayer());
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
    public synchronized LatLong getPosition() {
        return position;
    }

    public synchronized void update() {
        position = GeoConverter.toLatLong(item.getLayer());
        requestRedraw();
    }

    @Override
    public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
        float scale = displayModel.getScaleFactor();
        Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Style.FILL);
        paint.setStrokeWidth(2);
        paint.setTextSize(TEXT_SIZE * scale);
        paint.setTextAlign(Align.CENTER);
        Point at = MercatorProjection.getPixelRelative(position, MercatorProjection.getMapSize(zoomLevel, displayModel.getTileSize()), topLeftPoint);
        // Item offsets are added as raw pixels and, unlike the text size, are not multiplied by
        // the scale factor.
        int x = (int) at.x + item.getOffsetX();
        int y = (int) at.y + item.getOffsetY();
        // The baseline sits two text sizes below the point: at scale factor 2 the text is 24
        // pixels and the baseline 48 pixels lower.
        canvas.drawText(String.valueOf(item.getText()), x, y + (int) (2 * TEXT_SIZE * scale), paint);
    }
}
