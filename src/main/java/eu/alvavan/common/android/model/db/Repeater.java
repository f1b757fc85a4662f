/*
 * Holds one repeater device keyed by its serial number, as an ORMLite-mappable class. It stores
 * the daily operating window as time-of-day strings, the device clock, its scan model type, a
 * major version and its device state. The interface getters return a fixed minor version of 0 and
 * no colour.
 */
package eu.alvavan.common.android.model.db;

import app.device.DeviceState;
import app.device.LedColor;
import app.device.LegacyScanModel;
import measurement.repeater.VersionedMeasurement;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

public class Repeater implements VersionedMeasurement<Date, Date> {

    @DatabaseField(generatedId = true)
    private int id;

    /**
     * The unique index rejects a second row with the same serial number.
     */
    @DatabaseField(canBeNull = false, unique = true, uniqueIndexName = "idx_logger_no")
    private int serialNo;

    public Repeater(){
    }

    public Repeater(int serial) {
        setSerialNo(serial);
    }

    /**
     * Only the time of day is written, so a reloaded start or stop time keeps its hour, minute and
     * second but not its date.
     */
    @DatabaseField(dataType = DataType.DATE_STRING, format = "HH:mm:ss")
    private Date operateStartTime;
    @DatabaseField(dataType = DataType.DATE_STRING, format = "HH:mm:ss")
    private Date operateStopTime;
    /**
     * Unlike the operating window, the device time is stored with ORMLite's full default date
     * format.
     */
    @DatabaseField( dataType = DataType.DATE_STRING)
    private Date deviceTime;

    @DatabaseField
    private LegacyScanModel type;

    @DatabaseField
    private int version;

    @DatabaseField
    private DeviceState deviceState;

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public int getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(int serialNo) {
        this.serialNo = serialNo;
    }

    @Override
    public Date getDeviceTime() {
        return deviceTime;
    }

    @Override
    public void setDeviceTime(Date deviceTime) {
        this.deviceTime = deviceTime;
    }

    @Override
    public Date getOperateStartTime() {
        return operateStartTime;
    }

    public void setOperateStartTime(Date operateStartTime) {
        this.operateStartTime = operateStartTime;
    }

    @Override
    public Date getOperateStopTime() {
        return operateStopTime;
    }

    @Override
    public LegacyScanModel getType() {
        return type;
    }

    @Override
    public void setDeviceColor(LedColor color) {

    }

    @Override
    public void setType(LegacyScanModel type) {
        this.type = type;
    }

    public void setOperateStopTime(Date operateStopTime) {
        this.operateStopTime = operateStopTime;
    }

    @Override
    public Integer getVersion() {
        // Unboxed from an int field, so a repeater whose version was never set reports 0.
        return version;
    }

    @Override
    public Integer getMinorVersion() {
        return 0;
    }

    @Override
    public void setVersion(Integer version) {
        // A null version throws NullPointerException when unboxed into the int field.
        this.version = version;
    }

    @Override
    public void setMinorVersion(Integer value) {

    }

    @Override
    public LedColor getDeviceColor() {
        return null;
    }

    public Integer getRssi() {
        return null;
    }

    public void setRssi(Integer rssi) {

    }

    public void setOperateStartTime(Object operateStartTime) {
        // A non-Date argument throws ClassCastException, while null is stored as null.
        setOperateStartTime((Date) operateStartTime);
    }

    public void setOperateStopTime(Object operateStopTime) {
        setOperateStopTime((Date) operateStopTime);
    }

    public DeviceState getDeviceState() {
        return deviceState;
    }

    @Override
    public void setDeviceState(DeviceState deviceState) {
        this.deviceState = deviceState;
    }
}
