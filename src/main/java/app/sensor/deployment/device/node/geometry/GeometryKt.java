/*
 * Supplies the default pipe flag for Geometry, fixed at true for every geometry.
 */
package app.sensor.deployment.device.node.geometry;

public final class GeometryKt
{
    public static boolean isPipeProvidedDefault(Geometry g)
    {
        return true;
    }
}
