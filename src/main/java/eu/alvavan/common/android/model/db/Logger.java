package eu.alvavan.common.android.model.db;

import app.device.DeviceState;
import app.device.LedColor;
import app.device.ScanModel;
import app.sensor.deployment.device.node.NodeDevice;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * Models a logger.
 */
@DatabaseTable
public class Logger implements NodeDevice<Date, Date> {
    /** The primary key. */
    @DatabaseField(generatedId = true)
    private int id;

    /** The serial no. */
    @DatabaseField(canBeNull = false, unique = true, uniqueIndexName = "idx_logger_no")
    private int serialNo;

    /** The logger color. */
    @DatabaseField(canBeNull = false, defaultValue = "UNDEFINED")
    private LedColor color;

    @DatabaseField
    private DeviceState deviceState;

    /** The device time. */
    @DatabaseField(dataType = DataType.DATE_STRING)
    private Date deviceTime;

    /** The device type. */
    @DatabaseField
    private ScanModel type;

    /** The device operation start time. */
    @DatabaseField(dataType = DataType.DATE_STRING, format = "HH:mm:ss")
    private Date operateStartTime;

    /** The device operation stop time. */
    @DatabaseField(dataType = DataType.DATE_STRING, format = "HH:mm:ss")
    private Date operateStopTime;

    /**
     * The foreign collection of {@link LoggerDeployment} that belong to this logger. They are
     * already ordered by deploy time (descending).
     */
    @ForeignCollectionField(orderColumnName = "deployTime", orderAscending = false)
    private ForeignCollection<LoggerDeployment> loggerDeployments;

    @ForeignCollectionField
    private ForeignCollection<LoggerSetEntry> loggerEntries;

    @DatabaseField
    private int version;

    /** Constructor for ORMLite. */
    public Logger() {
        // required for ORMLite
    }

    /**
     * Two devices are equal whenever their serial numbers match, whatever their id or implementing
     * class. This mirrors the unique serial number column.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof NodeDevice && (getSerialNo() == ((NodeDevice) obj).getSerialNo());
    }

    @Override
    public int hashCode() {
        return getSerialNo();
    }

    @Override
    public LedColor getDeviceColor() {
        return color;
    }

    public DeviceState getDeviceState() {
        return deviceState;
    }

    /**
     * Boxed from the primitive field, so never null. It is 0 until ORMLite assigns the generated
     * id on insert.
     */
    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public Integer getMinorVersion() {
        return 0;
    }

    @Override
    public int getSerialNo() {
        return serialNo;
    }

    @Override
    public ScanModel getType() {
        return type;
    }

    /**
     * Boxed from the primitive field, so this never returns null.
     */
    @Override
    public Integer getVersion() {
        return version;
    }

    @Override
    public void setDeviceColor(LedColor value) {
        color = value;
    }

    @Override
    public void setDeviceState(DeviceState deviceState) {
        this.deviceState = deviceState;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Sets the device operation start time.
     *
     * @param operateStartTime The device operation start time.
     */
    public void setOperateStartTime(Object operateStartTime) {
        // The cast picks the Date overload instead of recursing here. A non-Date argument throws
        // ClassCastException.
        setOperateStartTime((Date) operateStartTime);
    }

    /**
     * Sets the device operation stop time.
     *
     * @param operateStopTime The device operation stop time.
     */
    public void setOperateStopTime(Object operateStopTime) {
        // The cast picks the Date overload instead of recursing here. A non-Date argument throws
        // ClassCastException.
        setOperateStopTime((Date) operateStopTime);
    }

    public void setSerialNo(int serialNo) {
        this.serialNo = serialNo;
    }

    @Override
    public void setType(ScanModel type) {
        this.type = type;
    }

    /**
     * The parameter is unboxed into an int, so passing null throws NullPointerException.
     */
    @Override
    public void setVersion(Integer version) {
        this.version = version;
    }

    /**
     * Creates a new logger with serial number.
     *
     * @param serialNo The serial no.
     */
    public Logger(int serialNo) {
        setSerialNo(serialNo);

        // The model is derived from the serial number. When no model matches, the logger falls
        // back to ZS820, so the type is never null after this constructor.
        final ScanModel type = ScanModel.fromSerial(serialNo);
        if (null == type) {
            setType(ScanModel.ZS820);
        } else {
            setType(type);
        }
    }

    @Override
    public Date getDeviceTime() {
        return deviceTime;
    }

    /**
     * Retrieves the device operation start time.
     *
     * @return The device operation start time.
     */
    @Override
    public Date getOperateStartTime() {
        return operateStartTime;
    }

    /**
     * Retrieves the device operation stop time.
     *
     * @return The device operation stop time.
     */
    @Override
    public Date getOperateStopTime() {
        return operateStopTime;
    }

    @Override
    public void setDeviceTime(Date deviceTime) {
        this.deviceTime = deviceTime;
    }

    /**
     * Sets the device operation start time.
     *
     * @param operateStartTime The device operation start time.
     */
    public void setOperateStartTime(Date operateStartTime) {
        // The column uses the HH:mm:ss format, so only the time of day survives storage and the
        // date part is dropped when the row is saved.
        this.operateStartTime = operateStartTime;
    }

    /**
     * Sets the device operation stop time.
     *
     * @param operateStopTime The device operation stop time.
     */
    public void setOperateStopTime(Date operateStopTime) {
        // Same HH:mm:ss column format as the start time; only the time of day is kept.
        this.operateStopTime = operateStopTime;
    }

    @Override
    public void setMinorVersion(Integer minorVersion) {

    }

    public Integer getRssi() {
        return null;
    }

    public void setRssi(Integer rssi) {

    }
}
