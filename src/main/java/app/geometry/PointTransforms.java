/*
 * Rotates points about the origin by theta degrees, counterclockwise in a y-up frame for positive
 * theta, then multiplies both coordinates by zoomLevel. Each step builds new Point2D objects, so
 * the input list and its points are left unchanged.
 */
package app.geometry;

import java.util.ArrayList;
import java.util.List;

public class PointTransforms {

    private static List<Point2D> scale(List<Point2D> points, double zoomLevel) {
        List<Point2D> result = new ArrayList<>();
        for (Point2D point : points) {
            result.add(new Point2D(point.x * zoomLevel, point.y * zoomLevel));
        }
        return result;
    }

    public static List<Point2D> rotateAndScale(List<Point2D> points, double theta, double zoomLevel) {
        List<Point2D> result = new ArrayList<>();
        double cosTheta = Math.cos(Math.toRadians(theta));
        double sinTheta = Math.sin(Math.toRadians(theta));
        for (Point2D point : points) {
            // For example, theta = 90 turns (1, 0) into about (0, 1), because cos 90° is only
            // nearly zero in double precision.
            result.add(new Point2D(
                point.x * cosTheta - point.y * sinTheta,
                point.x * sinTheta + point.y * cosTheta
            ));
        }
        return scale(result, zoomLevel);
    }

}
