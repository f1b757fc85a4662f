package eu.alvavan.common.android.model.db;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.StorageSlot;
import app.pipe.Node2;
import app.geo.model.Coordinate;
import app.geo.model.GeoCoord;
import app.sensor.deployment.Area2;
import app.sensor.deployment.Project2;
import app.sensor.deployment.device.Device;
import app.sensor.deployment.device.DeviceKt;
import app.sensor.deployment.device.Picture;
import app.sensor.deployment.device.logger.LoggerDeployment2;
import app.sensor.deployment.device.node.NodeDeployment;
import app.sensor.deployment.device.node.NodeDevice;
import app.sensor.deployment.device.node.NodeKt;
import measurement.repeater.RepeaterDeployment2;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * Model of a logger deployment.
 */
@DatabaseTable
public class LoggerDeployment implements NodeDeployment<Date, Date> {
    /** Primary key. */
    @DatabaseField(generatedId = true)
    private int id;

    /** The logger. */
    @DatabaseField(canBeNull = false,
            foreign = true,
            foreignAutoRefresh = true,
            columnDefinition = "integer references logger(id) on delete cascade")
    private Logger logger;

    /** The geographical latitude in degree. */
    @DatabaseField(canBeNull = false)
    private double latitude;

    /** The geographical longitude in degree.*/
    @DatabaseField(canBeNull = false)
    private double longitude;

    /** The date and time of deployment including timezone offset. */
    @DatabaseField(canBeNull = false, dataType = DataType.DATE_STRING)
    private Date deployTime;

    /**
     * The date and time of measurement if the {@link #logger} sets this
     * to a value != null.
     */
    @DatabaseField(dataType = DataType.DATE_STRING)
    private Date collectTime;

    /**
     * The {@link AlphaDeployment} under which this {@link LoggerDeployment}
     * was operating. It is null if this {@link LoggerDeployment} not operating
     * in a {@link AlphaDeployment}.
     */
    @DatabaseField(columnName = "alphadeployment_id",
            canBeNull = true,
            foreign = true,
            foreignAutoRefresh = true,
            maxForeignAutoRefreshLevel = 3,
            columnDefinition = "integer references alphadeployment(id) on delete set null")
    private AlphaDeployment alphaDeployment;

    /**
     * The {@link RepeaterDeployment} under which this {@link LoggerDeployment}
     * was operating. It is null if this {@link LoggerDeployment} not operating
     * in a {@link RepeaterDeployment}.
     */
    @DatabaseField(columnName = "repeaterdeployment_id",
            canBeNull = true,
            foreign = true,
            foreignAutoRefresh = true,
            maxForeignAutoRefreshLevel = 3,
            columnDefinition = "integer references repeaterdeployment(id) on delete set null")
    private RepeaterDeployment repeaterDeployment;

    /**
     * The last RSSI value (<i>signal strength</i>).
     */
    @DatabaseField
    private int rssiValue;

    /**
     * The last timestamp when data was received.
     */
    @DatabaseField(dataType = DataType.DATE_STRING)
    private Date lastDataRcvd;

    /**
     * The antennaConnectorType.
     */
    @DatabaseField
    private StorageSlot antennaConnectorType;

    /** The GPS quality indicator. */
    @DatabaseField
    private int gpsQuality;

    /**
     * Deleting the pipe node clears this link instead of deleting the deployment, so the pipe node
     * may be null.
     */
    @DatabaseField(canBeNull = true,
            foreign = true,
            foreignAutoRefresh = true,
            columnName = "pipenode_id",
            columnDefinition = "integer references pipenode(id) on delete set null")
    private PipeNode pipeNode;

    /** The user defined deployment position. */
    @DatabaseField
    private String position;

    /** The user defined comment. */
    @DatabaseField
    private String comment = "";

    /** The area this is deployed at. */
    @DatabaseField(canBeNull = false,
            foreign = true,
            foreignAutoRefresh = true,
            maxForeignAutoRefreshLevel = 3,
            columnDefinition = "integer references area(id) on delete cascade")
    private Area area;

    /** The measurements that belong to this node. */
    @ForeignCollectionField(orderColumnName = "measDate", orderAscending = false)
    private ForeignCollection<Measurement> measurements;

    /**
     * At most one picture can reference a deployment, because the picture's deployment column is
     * unique. getLoggerPicture reads only the first.
     */
    @ForeignCollectionField
    private ForeignCollection<LoggerPicture> loggerPicture;

    /** The reachability count. */
    @DatabaseField
    private int unreached;

    /**
     * Kept as a primitive, so getDbEnv never returns null and setDbEnv throws NullPointerException
     * when given null.
     */
    @DatabaseField
    private double dbEnv;

    public LoggerDeployment() {
        // required for ORMLite
    }

    /**
     * Returns the first picture, or null when the collection is absent or empty. The iterator
     * holds a database cursor, so it is closed in finally on every path, including the early
     * returns.
     */
    private LoggerPicture getLoggerPicture() {
        if (null == loggerPicture) return null;

        final CloseableIterator<LoggerPicture> loggerPictureIt = loggerPicture.closeableIterator();
        try {
            if (!loggerPictureIt.hasNext()) return null;

            return loggerPictureIt.next();
        } finally {
            loggerPictureIt.closeQuietly();
        }
    }

    @Override
    public StorageSlot getAntennaConnectorType() {
        return antennaConnectorType;
    }

    @NonNull
    @Override
    public String getComment() {
        // Starts as an empty string so a fresh deployment meets the @NonNull contract; the setter
        // itself does not check for null.
        return comment;
    }

    @NonNull
    @Override
    public GeoCoord getCoord() {
        // Built anew on each call. Changing the returned coordinate does not move this deployment;
        // use setCoord instead.
        return new GeoCoord(latitude, longitude);
    }

    public Double getDbEnv() {
        return dbEnv;
    }

    @Override
    public @Nullable Integer getDeviceId() {
        // Null when no logger is attached, otherwise the logger's generated id.
        return null == logger ? null : logger.getId();
    }

    @Override
    public Integer getGpsQuality() {
        // Boxed from the primitive field, so never null. setGpsQuality throws NullPointerException
        // on null.
        return gpsQuality;
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public double getLat() {
        return latitude;
    }

    @Deprecated
    public double getLatitude() {
        return latitude;
    }

    @Deprecated
    public NodeDevice getLogger() {
        return getLogger_2();
    }

    @Deprecated
    public @Nullable Integer getLoggerId() {
        return null == logger ? null : logger.getId();
    }

    @Override
    public double getLon() {
        return longitude;
    }

    @Deprecated
    public double getLongitude() {
        return longitude;
    }

    /**
     * Ordered newest first by measDate. The collection is lazy, so each iteration queries the
     * database.
     */
    public ForeignCollection<Measurement> getMeasurements() {
        return measurements;
    }

    @Override
    public @Nullable Picture getPicture() {
        return getLoggerPicture();
    }

    @Override
    public Node2 getPipeNode() {
        return pipeNode;
    }

    @Override
    public String getPosition() {
        return position;
    }

    @Override
    public int getReachabilityCount() {
        return unreached;
    }

    @Override
    public int getRssi() {
        return rssiValue;
    }

    @Override
    public void setAlphaDeployment(LoggerDeployment2<Date> alphaDeployment) {
        // Only AlphaDeployment instances are accepted. Null clears the link, the same state the
        // on-delete-set-null column produces.
        this.alphaDeployment = (AlphaDeployment) alphaDeployment;
    }

    @Override
    public void setAntennaConnectorType(StorageSlot antennaConnectorType) {
        this.antennaConnectorType = antennaConnectorType;
    }

    /**
     * The area column is not null and cascades, so deleting the area deletes this deployment. Any
     * non-Area argument throws ClassCastException.
     */
    public void setArea(@NonNull Area2 area) {
        this.area = (Area) area;
    }

    @Override
    public void setComment(@NonNull String comment) {
        this.comment = comment;
    }

    @Override
    public void setCoord(@NonNull GeoCoord coord) {
        setLat(coord.getLat());
        setLon(coord.getLon());
    }

    public void setDbEnv(Double dbEnv) {
        this.dbEnv = dbEnv;
    }

    @Override
    public void setGpsQuality(Integer gpsQuality) {
        this.gpsQuality = gpsQuality;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public void setLat(double lat) {
        this.latitude = lat;
    }

    @Deprecated
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    @Override
    public void setLon(double lon) {
        this.longitude = lon;
    }

    @Deprecated
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public void setPipeNode(Node2 pipeNode) {
        this.pipeNode = (PipeNode) pipeNode;
    }

    @Override
    public void setPosition(String position) {
        this.position = position;
    }

    @Override
    public void setReachabilityCount(int unreached) {
        this.unreached = unreached;
    }

    @Override
    public void setRepeaterDeployment(RepeaterDeployment2 repeaterDeployment) {
        // Only RepeaterDeployment instances are accepted; null clears the link.
        this.repeaterDeployment = (RepeaterDeployment) repeaterDeployment;
    }

    @Override
    public void setRssi(int rssi) {
        this.rssiValue = rssi;
    }

    /**
     * Gets the {@link AlphaDeployment} under which this {@link LoggerDeployment}
     * was operating. If this {@link LoggerDeployment} not operating in a
     * {@link AlphaDeployment}, it returns null.
     *
     * @return the {@link AlphaDeployment} or null
     */
    @Override
    public @Nullable AlphaDeployment getAlphaDeployment() {
        return alphaDeployment;
    }

    /**
     * Gets the {@link Area} this is deployed at.
     *
     * @return The {@link Area}.
     */
    @Override
    public Area getArea() {
        return area;
    }

    /**
     * Gets the last date and time when this {@link LoggerDeployment} successfully
     * measured data.
     *
     * @return The date of last successfully update.
     */
    @Override
    public Date getCollectTime() {
        return collectTime;
    }

    /**
     * Gets the date and time of deployment.
     *
     * @return The deployment time.
     */
    @Override
    public Date getDeployTime() {
        return deployTime;
    }

    /**
     * The logger column auto-refreshes, so a loaded deployment returns a filled-in Logger, not
     * just its key.
     */
    @Override
    public Logger getDevice() {
        return logger;
    }

    @Override
    public Date getLastDataRcvd() {
        return lastDataRcvd;
    }

    @Deprecated
    public Logger getLogger_2() {
        return logger;
    }

    /**
     * Gets the {@link RepeaterDeployment} under which this {@link LoggerDeployment}
     * was operating. If this {@link LoggerDeployment} not operating in a
     * {@link RepeaterDeployment}, it returns null.
     *
     * @return the {@link RepeaterDeployment} or null
     */
    @Override
    public @Nullable RepeaterDeployment getRepeaterDeployment() {
        return repeaterDeployment;
    }

    public void setCollectTime(Date collectTime) {
        this.collectTime = collectTime;
    }

    public void setDeployTime(Date deployTime) {
        this.deployTime = deployTime;
    }

    public void setDevice(NodeDevice<Date, Date> newDevice) {
        // Anything but a Logger throws ClassCastException; null is stored as is.
        this.logger = (Logger) newDevice;
    }

    public void setLastDataRcvd(Date lastDataRcvd) {
        this.lastDataRcvd = lastDataRcvd;
    }

    /**
     * Creates a new, generic logger deployment with default values.
     *
     * @param area The measured {@link Area}.
     * @param logger The {@link Logger}.
     * @param coord The geographical coordinate of the deployment.
     * @param deployTime The date and time of deployment.
     */
    public LoggerDeployment(Area area,
                            Logger logger,
                            Coordinate coord,
                            Date deployTime) {
        // Only area, logger, coordinate and deploy time are set here. The comment starts empty and
        // the optional links start null.
        setArea(area);
        setDevice(logger);
        setCoord(coord);
        setDeployTime(deployTime);

        // A new deployment starts with a reachability count of 5 instead of the field default 0.
        setReachabilityCount(5);
    }

    /**
     * Overload for Coordinate, next to the GeoCoord one. Both write the same latitude and
     * longitude fields.
     */
    public void setCoord(Coordinate coord) {
        setLat(coord.getLat());
        setLon(coord.getLon());
    }

    @Override
    public Date getReadOperateStartTime() {
        return (Date) NodeKt.getAlphaDeploymentDefault(this);
    }

    @Override
    public Date getReadOperateStopTime() {
        return (Date) NodeKt.getRepeaterDeploymentDefault(this);
    }

    public void setDbMax0Count(int count) {
        NodeKt.setLoggerCountDefault(this, count);
    }

    public void setOverMaxTempCount(int count) {
        DeviceKt.setRssiDefault(this, count);
    }

    @Override
    public void setPositionIfEmpty(String position) {
        DeviceKt.setPositionIfEmpty(this, position);
    }

    public void setReadOperateStartTime(Date readOperateStartTimeWorker) {
    }

    public void setReadOperateStopTime(Date readOperateStopTimeWorker) {
    }

    public void setUnderMinTempCount(int count) {
        DeviceKt.setReachabilityCountDefault(this, count);
    }

    @Override
    public boolean updateAreaByCoordinates(Project2 project2) {
        return false;
    }

    @Override
    public boolean wasMovedManually() {
        return false;
    }

}
