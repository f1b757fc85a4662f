/*
 * Maps one status reading of an Alpha logger to a row tied to an AlphaDeployment, which is deleted
 * along with its deployment. Setting the start time also derives a separate, indexed date-only
 * column, so readings can be looked up by day. Humidity, temperature and battery values are
 * primitive columns. The interface setters take boxed types and unbox them, so passing null throws
 * NullPointerException. Setters for charged and discharged energy accept values but store nothing.
 */
package eu.alvavan.common.android.model.db;

import androidx.annotation.NonNull;

import datetime.DateFormats;
import app.sensor.deployment.device.Deployment;
import app.sensor.deployment.device.logger.LoggerDeployment2;
import app.sensor.deployment.device.logger.LoggerStatus;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class AlphaMeasurement implements LoggerStatus<Date> {

    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Unlike the deployment's own foreign fields, this one is not auto-refreshed, so a loaded
     * measurement's deployment holds little more than its id, which is enough for getDeploymentId.
     */
    @DatabaseField(canBeNull = false, columnDefinition = "integer references alphadeployment(id) on delete cascade",
            foreign = true, unique = false)
    private AlphaDeployment alphaDeployment;

    @DatabaseField(canBeNull = false, dataType = DataType.DATE_STRING, indexName = "idx_meas_start_time")
    private Date measStartTime;
    /**
     * Kept in step with measStartTime only by setMeasStartTime; writing measStartTime any other
     * way leaves this column stale.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.DATE_STRING, format = "yyy-MM-dd", indexName = "idx_meas_date")
    private Date measDate;
    @DatabaseField(canBeNull = false, dataType = DataType.DATE_STRING)
    private Date readTime;
    @DatabaseField
    private int minHumidity;
    @DatabaseField
    private double minHumidityTemp;
    @DatabaseField
    private int maxHumidity;
    @DatabaseField
    private double maxHumidityTemp;
    @DatabaseField
    private int sensitivity;
    @DatabaseField
    private int battLevel;
    @DatabaseField
    private double battVoltage;
    @DatabaseField
    private double tempMax;
    @DatabaseField
    private double tempMin;

    public AlphaMeasurement() {}

    /**
     * Boxes the stored primitive, so an unset voltage reads as 0.0, never null.
     */
    @Override
    public Double getBattVoltage() {
        return battVoltage;
    }

    @Override
    public Integer getDeploymentId() {
        return alphaDeployment == null ? null : alphaDeployment.getId();
    }

    public Integer getId() {
        return id;
    }

    public Date getMeasDate() {
        return this.measDate;
    }

    public Double getTempMax() {

        return tempMax;
    }

    public Double getTempMin() {

        return tempMin;
    }

    @Override
    public void setBattVoltage(Double battery_voltage) {
        // Unboxes into a primitive field; null throws NullPointerException.
        this.battVoltage = battery_voltage;
    }

    @Override
    public void setBatteryLevel(Integer batteryLevel) {

        battLevel = batteryLevel;
    }

    /**
     * @param deployment must be AlphaDeployment
     */
    public void setDeployment(@NonNull Deployment<?, ?> deployment) {

        // Only AlphaDeployment fits the foreign column; other Deployment types throw
        // ClassCastException.
        alphaDeployment = (AlphaDeployment) deployment;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public void setMaxHumidity(Integer maxHumidity) {
        this.maxHumidity = maxHumidity;
    }

    @Override
    public void setMaxHumidityTemp(Double temp) {
        this.maxHumidityTemp = temp;
    }

    @Override
    public void setMinHumidity(Integer minHumidity) {
        this.minHumidity = minHumidity;
    }

    @Override
    public void setMinHumidityTemp(Double temp) {
        this.minHumidityTemp = temp;
    }

    @Override
    public void setTempMax(Double highestTemp) {
        this.tempMax = highestTemp;
    }

    @Override
    public void setTempMin(Double lowestTemp) {
        this.tempMin = lowestTemp;
    }

    @Override
    public void setChargedToday_mAh(Integer chargedToday_mAh) {
        //not saved by Alpha
    }

    @Override
    public void setDischargedToday_mAh(Integer dischargedToday_mAh) {
        //not saved by Alpha
    }

    public LoggerDeployment2<Date> getDeployment() {
        return alphaDeployment;
    }

    @Override
    public Date getMeasStartTime() {
        return measStartTime;
    }

    public Date getReadTime() {
        return readTime;
    }

    @Override
    public void setMeasStartTime(@NonNull Date time) {
        this.measStartTime = time;
        // The date-only value comes from the same Date via DateFormats.toDateOnly, so the two
        // indexed columns always describe the same reading.
        this.measDate = DateFormats.toDateOnly(time);
    }

    @Override
    public void setReadTime(Date readTime) {
        this.readTime = readTime;
    }

}
