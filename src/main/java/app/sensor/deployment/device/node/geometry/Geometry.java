/*
 * Geometry between two node deployments, each given both as an id and as an object. It holds
 * distances A and B, a location as latitude, longitude and GeoCoord, a quality figure, and a pipe
 * flag that GeometryKt defaults to true.
 */
package app.sensor.deployment.device.node.geometry;

import app.geo.model.GeoCoord;
import app.operating.AreaRecord;
import app.sensor.deployment.device.node.NodeDeployment;

public interface Geometry extends AreaRecord
{
    boolean isPipeProvided();

    double getDistA();

    double getDistB();

    Integer getLoggerDeploymentId1();

    Integer getLoggerDeploymentId2();

    NodeDeployment<?, ?> getLoggerDeployment1();

    NodeDeployment<?, ?> getLoggerDeployment2();

    double getLatitude();

    double getLongitude();

    GeoCoord getCoord();

    double getQuality();
}
