/*
 * Contract for a device of type D placed in the field. The deployment uses the same date-time type
 * DT as its device and holds position, deploy and collect times, radio and GPS figures,
 * coordinates, an optional picture and a comment. It is also a Coordinate and an AreaRecord, links
 * back to an Area2, and takes a Project2 in updateAreaByCoordinates, which reports a boolean.
 */
package app.sensor.deployment.device;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.geo.model.Coordinate;
import app.geo.model.GeoCoord;
import app.operating.AreaRecord;
import app.sensor.deployment.Area2;
import app.sensor.deployment.Project2;

public interface Deployment<D extends Device<DT>, DT> extends AreaRecord, Coordinate
{
    Area2 getArea();

    @Nullable
    DT getCollectTime();

    @Nullable
    Integer getDeviceId();

    @Nullable
    Picture getPicture();

    String getPosition();

    void setPosition(String value);

    DT getDeployTime();

    void setDeployTime(DT value);

    void setCollectTime(DT value);

    Integer getGpsQuality();

    void setGpsQuality(Integer value);

    int getReachabilityCount();

    void setReachabilityCount(int value);

    int getRssi();

    void setRssi(int value);

    DT getLastDataRcvd();

    @NonNull
    GeoCoord getCoord();

    void setCoord(@NonNull GeoCoord coord);

    void setLat(double lat);

    void setLon(double lon);

    boolean wasMovedManually();

    @NonNull
    String getComment();

    void setComment(@NonNull String comment);

    void setDevice(@NonNull D device);

    D getDevice();

    boolean updateAreaByCoordinates(Project2<?> project);

    /**
     * DeviceKt has a static version that writes the position only when the current one is null or
     * empty.
     */
    void setPositionIfEmpty(String position);
}
