/*
 * Correlation item with uid "CorrLeakNoPipe" that adds a fixed twelve-point outline for its
 * symbol, with each point multiplied by the screen density.
 */
package overlay.item;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import app.geometry.Point2D;
import app.gps.GpsFix;

public class CorrelationLeakNoPipe extends CorrelationItem {

    public CorrelationLeakNoPipe(GpsFix correlationSet, Context context, double scale) {
        super("CorrLeakNoPipe", "", correlationSet, context, scale);
    }

    /** Outline points of the leak symbol, scaled by screen density. */
    public List<Point2D> leakPoints(){

        // Each call builds fresh points, so the in-place scaling in scalePoint never compounds
        // across calls. At densityDpi 160, (5, 0) becomes (800, 0). Arrays.asList returns a
        // fixed-size list.
        List<Point2D> pts = Arrays.asList(
                scalePoint(new Point2D(5, 0)),
                scalePoint(new Point2D(0, -9)),
                scalePoint(new Point2D(8, 0)),
                scalePoint(new Point2D(-12, -12)),
                scalePoint(new Point2D(-14, 12)),
                scalePoint(new Point2D(9, 0)),
                scalePoint(new Point2D(0, 15)),
                scalePoint(new Point2D(-5, 0)),
                scalePoint(new Point2D(10, 10)),
                scalePoint(new Point2D(9, -10)),
                scalePoint(new Point2D(-5, 0)),
                scalePoint(new Point2D(0, -7)));
        return pts;
    }

}
