/*
 * Draws the pipe segments of the selected project as straight lines on a mapsforge map. draw
 * fetches the segments inside the box being drawn from the selection's bucket statistics and keeps
 * them until the box changes, so repeated draws of one view reuse the list. redraw clears that
 * cached box, adds the layer to the map if it is missing and asks for a new draw. Each segment's
 * colour, opacity and width become its paint, and its two nodes are projected to pixels relative
 * to the drawn area.
 */
package app.map.overlay;

import android.content.Context;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;

import java.util.ArrayList;
import java.util.List;

import app.map.GraphicsUtil;
import app.pipe.Node2;
import app.pipe.PipeSegment2;
import app.selection.SelectionManager;

/**
 * The pipes of the selected project that lie in the visible part of the map, each as a line in its
 * own colour, opacity and width. A layer of its own (not Polylines, which OverlayManager clears
 * with the logger lines); the pipes are loaded for the part of the map being drawn.
 */
public class PipeSegmentLayer extends Layer {

    private final Context context;
    private final MapView mapView;
    /**
     * The segments loaded for loadedBounds; the list is replaced, not changed, on each reload.
     */
    private List<? extends PipeSegment2<?>> segments = new ArrayList<>();
    /**
     * The box the segments were loaded for; null forces a reload on the next draw. It is volatile
     * so a reset made by redraw is seen by the drawing code.
     */
    private volatile BoundingBox loadedBounds;

    public PipeSegmentLayer(Context context, MapView mapView) {
        this.context = context;
        this.mapView = mapView;
    }

    /**
     * Puts the layer on the map (once) and has the pipes loaded again when it is next drawn.
     */
    public void redraw() {
        // Clearing the box makes the next draw query the pipes again, even if the view has not
        // moved.
        loadedBounds = null;
        // The contains check keeps repeated redraw calls from adding the layer twice.
        if (!mapView.getLayerManager().getLayers().contains(this)) {
            mapView.getLayerManager().getLayers().add(this);
        }
        requestRedraw();
    }

    @Override
    public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
        Integer projectId = SelectionManager.getInstance().getProjectId();
        // Without a selected project nothing is drawn, and the cached segments stay as they are.
        if (projectId == null) {
            return;
        }
        // equals against null is false, so a cleared box always reloads.
        if (!boundingBox.equals(loadedBounds)) {
            segments = SelectionManager.getInstance().getBucketStats().getPipeSegmentsInRect(projectId, GraphicsUtil.toGeoBounds(boundingBox));
            loadedBounds = boundingBox;
        }
        // The pixel size of the whole world at this zoom, which is the scale the Mercator
        // conversions below need.
        long mapSize = MercatorProjection.getMapSize(zoomLevel, displayModel.getTileSize());
        float density = context.getResources().getDisplayMetrics().density;
        for (PipeSegment2<?> segment : segments) {
            Node2 from = segment.getNode1();
            Node2 to = segment.getNode2();
            // A segment missing an end node has no line to draw and is skipped.
            if (from == null || to == null) {
                continue;
            }
            int color = android.graphics.Color.parseColor(segment.getLineColor());
            // Opacity from 0 to 1 becomes an 8-bit alpha: 0.5 gives round(127.5) = 128, which
            // replaces the alpha of the parsed colour in the next line.
            int alpha = (int) Math.round(segment.getLineOpacity() * 255);
            // Width is scaled by screen density and rounded up: width 2 at density 2.75 gives 5.5,
            // drawn 6 px wide.
            Paint paint = GraphicsUtil.createPaint((alpha << 24) | (color & 0xffffff),
                    (int) Math.ceil(segment.getLineWidth() * density), Style.STROKE);
            // World pixel positions minus the drawn area's top-left corner give canvas
            // coordinates; the int casts drop the fractions.
            canvas.drawLine(
                    (int) (MercatorProjection.longitudeToPixelX(from.getLon(), mapSize) - topLeftPoint.x),
                    (int) (MercatorProjection.latitudeToPixelY(from.getLat(), mapSize) - topLeftPoint.y),
                    (int) (MercatorProjection.longitudeToPixelX(to.getLon(), mapSize) - topLeftPoint.x),
                    (int) (MercatorProjection.latitudeToPixelY(to.getLat(), mapSize) - topLeftPoint.y),
                    paint);
        }
    }
}
