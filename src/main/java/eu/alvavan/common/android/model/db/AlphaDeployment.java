/*
 * Maps one deployment of an Alpha logger to a database row through ORMLite, linking it to its
 * device and its area by foreign keys that delete the row when either parent is deleted. It stores
 * coordinates, deploy, collect and last-data times as date strings, plus a comment, a position
 * label, GPS quality and a count. The count is read through getReachabilityCount and initialised
 * to 5 by the full constructor. Pictures arrive through a foreign collection of AlphaPicture rows,
 * of which only the first is exposed. Some LoggerDeployment2 members are fixed stubs, and others
 * forward this object to DeviceKt helpers.
 */
package eu.alvavan.common.android.model.db;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.geo.model.Coordinate;
import app.geo.model.GeoCoord;
import app.sensor.deployment.Area2;
import app.sensor.deployment.Project2;
import app.sensor.deployment.device.DeviceKt;
import app.sensor.deployment.device.Picture;
import app.sensor.deployment.device.logger.LoggerDeployment2;
import app.sensor.deployment.device.logger.LoggerDevice;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class AlphaDeployment implements LoggerDeployment2<Date> {

    @DatabaseField(generatedId = true)
    private int id;
    /**
     * Auto-refresh makes loading a deployment also load its Alpha, so getDevice and getDeviceId
     * see full device data rather than only an id.
     */
    @DatabaseField(canBeNull = false,
            unique = false,
            foreign = true,
            columnDefinition = "integer references alpha(id) on delete cascade",
            foreignAutoRefresh = true)
    private Alpha alpha;
    /**
     * Area is also auto-refreshed, but ORMLite stops following nested foreign links after three
     * levels.
     */
    @DatabaseField(canBeNull = false,
            unique = false,
            foreign = true,
            columnDefinition = "integer references area(id) on delete cascade",
            foreignAutoRefresh = true,
            maxForeignAutoRefreshLevel = 3)
    private Area area;

    @DatabaseField(dataType = DataType.DATE_STRING)
    private Date collectTime;

    /**
     * ORMLite fills this from AlphaPicture rows whose alphaDeployment points here; it can be null,
     * which getAlphaPicture checks before iterating.
     */
    @ForeignCollectionField
    private ForeignCollection<AlphaPicture> alphaPicture;

    @DatabaseField
    private String comment;

    @DatabaseField(canBeNull = false)
    private double latitude;
    @DatabaseField(canBeNull = false)
    private double longitude;
    @DatabaseField(dataType = DataType.DATE_STRING, canBeNull = false)
    private Date deployTime; // time of deployment
    @DatabaseField(dataType = DataType.DATE_STRING)
    private Date lastDataRcvd; // time of last data reception
    @DatabaseField
    private int gpsQuality;
    /**
     * The column is named unreached, but it is read and written only through the
     * reachability-count accessors.
     */
    @DatabaseField
    private int unreached;
    @DatabaseField
    private String position;

    /**
     * ORMLite needs this no-argument constructor to build instances when reading rows.
     */
    public AlphaDeployment() {}


    /**
     * Returns the first linked picture or null. The unique key on AlphaPicture.alphaDeployment
     * allows at most one such row anyway. The iterator is closed in finally so its database cursor
     * is released on both return paths and on exceptions.
     */
    private AlphaPicture getAlphaPicture() {
        if (this.alphaPicture == null) {
            return null;
        } else {
            CloseableIterator<AlphaPicture> i = this.alphaPicture.closeableIterator();
            try {
                if (i.hasNext()) {
                    return i.next();
                } else {
                    return null;
                }
            } finally {
                i.closeQuietly();
            }
        }
    }

    @NonNull
    @Override
    public String getComment() {

        return comment;
    }

    @NonNull
    public GeoCoord getCoord() {

        return new GeoCoord(latitude, longitude);
    }

    /**
     * @return true, if coordinates were changed manually
     */
    @Override
    public boolean wasMovedManually() {
        return false;
    }

    @Nullable
    public Integer getDeviceId() {

        // Null only when no device has been assigned yet; otherwise the linked Alpha's id.
        return alpha == null ? null : alpha.getId();
    }

    /**
     * Boxes the primitive column, so this never returns null; an unset value reads as 0.
     */
    public Integer getGpsQuality() {

        return gpsQuality;
    }

    public Integer getId() {

        return id;
    }

    public double getLat() {

        return latitude;
    }

    @Deprecated
    public double getLatitude() {

        return latitude;
    }

    public double getLon() {

        return longitude;
    }

    @Deprecated
    public double getLongitude() {

        return longitude;
    }

    @Nullable
    public Picture getPicture() {

        return getAlphaPicture();
    }

    public String getPosition() {

        return position;
    }

    public int getReachabilityCount() {

        return unreached;
    }

    public void setArea(@NonNull Area2 area) {

        // Only an Area fits the column; any other Area2 implementation throws ClassCastException
        // here.
        this.area = (Area) area;
    }

    public void setComment(@NonNull String comment) {

        this.comment = comment;
    }

    /**
     * Sets the coordinates of the deployment.
     *
     * @param coord coordinates
     */
    public void setCoord(@NonNull GeoCoord coord) {

        setLat(coord.getLat());
        setLon(coord.getLon());
    }

    public void setGpsQuality(Integer quality) {

        this.gpsQuality = quality;
    }

    public void setId(int id) {

        this.id = id;
    }

    public void setLat(double lat) {

        this.latitude = lat;
    }

    @Deprecated
    public void setLatitude(double lat) {

        this.latitude = lat;
    }

    public void setLon(double lon) {

        this.longitude = lon;
    }

    @Deprecated
    public void setLongitude(double longitude) {

        this.longitude = longitude;
    }

    public void setPosition(String position) {

        this.position = position;
    }

    public void setReachabilityCount(int reachabilityCount) {

        this.unreached = reachabilityCount;
    }


    /**
     * @param coord      deployed coordinates
     * @param deployTime deployment datetime
     */
    public AlphaDeployment(Area area, Alpha alpha, Coordinate coord, Date deployTime) {

        // The Coordinate overload of setCoord is chosen because of the parameter type. The
        // reachability count starts at 5 for every deployment built this way.
        setArea(area);
        setDevice(alpha);
        setCoord(coord);
        setDeployTime(deployTime);
        setReachabilityCount(5);

    }

    @Override
    public Area getArea() {
        return area;
    }

    @Override
    public Date getCollectTime() {
        return collectTime;
    }

    @Override
    public Alpha getDevice() {
        return alpha;
    }

    @Override
    public Date getDeployTime() {
        return deployTime;
    }

    @Override
    public Date getLastDataRcvd() {
        return lastDataRcvd;
    }

    @Override
    public void setCollectTime(Date collectTime) {
        this.collectTime = collectTime;
    }

    @Override
    public void setDeployTime(Date deployTime) {
        this.deployTime = deployTime;
    }

    @Override
    public void setDevice(LoggerDevice<Date> logger) {
        // The logger must actually be an Alpha, or the cast throws ClassCastException.
        this.alpha = (Alpha) logger;
    }

    public void setLastDataRcvd(Date lastDataRcvd) {
        this.lastDataRcvd = lastDataRcvd;
    }

    public void setCoord(Coordinate coord) {

        setLat(coord.getLat());
        setLon(coord.getLon());
    }

    @Override
    public boolean updateAreaByCoordinates(Project2<?> coordCheck) {

        return false; // not supported
    }

    @Override
    public int getRssi() {
        // RSSI has no column of its own here; both getRssi and setRssi go through DeviceKt helpers
        // with this deployment.
        return DeviceKt.getReachabilityCountDefault(this);
    }

    @Override
    public void setLoggerCount(Integer loggerCount) {

        // not supported
    }

    public void setOverMaxTempCount(int overMaxTempCount) {

        DeviceKt.setRssiDefault(this, overMaxTempCount);
    }

    @Override
    public void setPositionIfEmpty(String position) {

        // Delegates to the shared DeviceKt helper rather than checking position locally.
        DeviceKt.setPositionIfEmpty(this, position);
    }

    @Override
    public void setRssi(int rssi) {

        DeviceKt.setRssiDefault(this, rssi);
    }

    public void setUnderMinTempCount(int underMinTempCount) {

        DeviceKt.setReachabilityCountDefault(this, underMinTempCount);
    }
}
