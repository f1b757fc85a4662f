/*
 * Draws a filled polygon for a correlation leak that has no pipe. draw projects the item's
 * position to a pixel anchor for the current zoom, then lays the leakPoints outline, rotated and
 * scaled by the item's style, around that anchor. The Paint is built once in the constructor from
 * the style colour, so a later colour change in the style is not picked up. Offset and scale, by
 * contrast, are read again on every draw.
 */
package overlay.layer;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Path;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layer;

import java.util.List;

import app.geometry.Point2D;
import app.geometry.PointTransforms;
import app.map.GeoConverter;
import app.map.GraphicsUtil;
import app.map.MapItemType;
import app.style.StyleBase;
import overlay.item.CorrelationLeakNoPipe;
import overlay.item.OverlayItem;

/**
 * A correlation without a pipe: the leak outline of the item, turned by the style's offset, scaled
 * by the style's scale and filled with the style's colour.
 */
public class CorrelationLayer extends Layer implements TypedLayer, ItemLayer {

    private final MapItemType type;
    private final CorrelationLeakNoPipe item;
    private final Paint paint;

    public CorrelationLayer(MapItemType type, CorrelationLeakNoPipe item) {
        this.type = type;
        this.item = item;
        this.paint = GraphicsUtil.createPaint(item.getStyle().getColor(), 1, Style.FILL);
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
    public LatLong getPosition() {
        return GeoConverter.toLatLong(item.getLayer());
    }

    @Override
    public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
        // The anchor is in pixels relative to the top-left of the drawn area. The outline points
        // are added to it as pixel offsets, so the polygon keeps the same screen size at every
        // zoom level.
        Point at = MercatorProjection.getPixelRelative(getPosition(), MercatorProjection.getMapSize(zoomLevel, displayModel.getTileSize()), topLeftPoint);
        StyleBase style = item.getStyle();
        List<Point2D> points = PointTransforms.rotateAndScale(item.leakPoints(), style.getOffset(), style.getScale());
        Path path = AndroidGraphicFactory.INSTANCE.createPath();
        for (int i = 0; i < points.size(); i++) {
            Point2D p = points.get(i);
            // The first point starts the path and each later point adds an edge; an anchor at
            // (100, 50) with a point (3, -4) gives the vertex (103, 46).
            if (i == 0) {
                path.moveTo((float) (at.x + p.x), (float) (at.y + p.y));
            } else {
                path.lineTo((float) (at.x + p.x), (float) (at.y + p.y));
            }
        }
        // Closing joins the last vertex back to the first, so the fill covers the whole outline.
        path.close();
        canvas.drawPath(path, paint);
    }
}
