/*
 * Maps one logger measurement row through ORMLite: start, stop and read-out times, sampling time,
 * decibel range, amplification, leak value and score, temperatures, GPS data and battery voltage,
 * tied to a logger deployment whose deletion cascades to it. Sound signals and histograms live in
 * separate tables and are reached through foreign collections, each read by taking the first
 * element and closing the iterator. Setting the start time also derives the day-only measDate
 * column. Many Measurement2 members are routed to HistogramMeasurementKt helpers with this
 * instance, and a few return null or discard their argument.
 */
package eu.alvavan.common.android.model.db;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.sound2.DeviceType;
import app.sensor.deployment.device.Deployment;
import app.sensor.deployment.device.logger.LoggerDeployment2;
import measurement.signal.Measurement2;
import measurement.signal.HistogramMeasurementKt;
import measurement.signal.MeasurementFields;
import measurement.repeater.RepeaterDeployment2;
import datetime.DateFormats;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * Without an explicit tableName ORMLite names the table after the class in lower case,
 * measurement, which is the name other tables use in their foreign key definitions.
 */
@SuppressWarnings("unused")
@DatabaseTable
public class Measurement implements Measurement2<Date, Date> {

    /** Generated id of the database entity */
    @DatabaseField(generatedId = true)
    private int id;

    /** Logger deployment of measurement */
    @DatabaseField(canBeNull = false,
            columnDefinition = "integer references loggerdeployment(id) on delete cascade",
            foreign = true, foreignAutoRefresh = true)
    private LoggerDeployment loggerDeployment;

    /** Sound signal of measurement */
    @ForeignCollectionField
    private ForeignCollection<SoundSignal> soundSignal;

    /* Start time of measurement */
    @DatabaseField(canBeNull = false, indexName = "idx_meas_start_time", dataType = DataType.DATE_STRING)
    private Date measStartTime;

    /* What time should the measurement stop? */
    @DatabaseField(canBeNull = false, dataType = DataType.DATE_STRING)
    private Date measStopTime;

    /* When was this measurement read out? */
    @DatabaseField(canBeNull = false, dataType = DataType.DATE_STRING)
    private Date readTime;

    /* Sampling time */
    @DatabaseField(canBeNull = false)
    private int samplingTime;

    /**
     * Sensitivity level
     */
    @DatabaseField
    private int sensitivity;

    /* Minimum decibel value */
    @DatabaseField
    private double dbMin;

    /* Maximum decibel value */
    @DatabaseField
    private double dbMax;

    /* Amplification level */
    @DatabaseField
    private double ampLevel;

    /* Leak value */
    @DatabaseField
    private int leakValue;

    /**
     * Boxed, unlike the other measurement values, so the column can hold null and getLeakScore
     * returns null until a score is set.
     */
    @DatabaseField
    private Double leakScore;

    /**
     * Primitive, so an unset minimum temperature is stored as 0.0; setTempMin must not be given
     * null because it unboxes into this field.
     */
    @DatabaseField
    private double tempMin;

    @DatabaseField
    private double tempMax;

    // GPS quality
    @DatabaseField()
    private int gpsQuality;

    // GPS latitude
    @DatabaseField
    private double latitude;

    // GPS longitude
    @DatabaseField
    private double longitude;

    /**
     * Primitive like most value fields: setBattVoltage unboxes its Double argument, so null is not
     * accepted, and getBattVoltage never returns null.
     */
    @DatabaseField()
    private double battVoltage;

    /** Foreign measurement histogram */
    @ForeignCollectionField()
    private ForeignCollection<MeasurementHistogram> histogram;

    /**
     * Day-only copy of measStartTime, assigned in setMeasStartTime and read back by getMeasDate;
     * it has no setter of its own, so it only changes along with the start time.
     */
    @DatabaseField(canBeNull = false, indexName = "idx_meas_date", format = "yyy-MM-dd", dataType = DataType.DATE_STRING)
    private Date measDate;

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDeployment(@NonNull Deployment deployment) {
        // The argument must be a LoggerDeployment; any other Deployment fails the cast with
        // ClassCastException.
        this.loggerDeployment = (LoggerDeployment) deployment;
    }

    public LoggerDeployment getDeployment() {
        return loggerDeployment;
    }

    @Override
    public Integer getDeploymentId() {
        // Null when no deployment is linked, otherwise the deployment's id.
        return loggerDeployment == null ? null : loggerDeployment.getId();
    }


    /**
     * @param measStartTime the measStartTime to set
     */
    public void setMeasStartTime(@NonNull Date measStartTime) {
        this.measStartTime = measStartTime;
        // measDate is derived here, so each new start time also updates the indexed day column.
        this.measDate = DateFormats.dayOf(measStartTime);
    }

    /**
     * @param measStopTime the measStopTime to set
     */
    public void setMeasStopTime(Date measStopTime) {
        this.measStopTime = measStopTime;
    }

    /**
     * @param samplingTime the samplingTime to set
     */
    @Override
    public void setSamplingTime(int samplingTime) {
        this.samplingTime = samplingTime;
    }

    /**
     * @param dbMin the dbMin to set
     */
    public void setDbMin(Double dbMin) {
        // Unboxes into a primitive field, so null throws NullPointerException; the same holds for
        // setDbMax, setAmpLevel, setGpsQuality and setBattVoltage.
        this.dbMin = dbMin;
    }

    /**
     * @param dbMax the dbMax to set
     */
    public void setDbMax(Double dbMax) {
        this.dbMax = dbMax;
    }

    /**
     * @param ampLevel the ampLevel to set
     */
    @Override
    public void setAmpLevel(Double ampLevel) {
        this.ampLevel = ampLevel;
    }

    @Override
    public void setLeakValue(int leakValue) {
        this.leakValue = leakValue;
    }

    public void setLeakScore(Double leakScore) {
        this.leakScore = leakScore;
    }

    /**
     * @param gpsQuality the gpsQuality to set
     */
    @Override
    public void setGpsQuality(Integer gpsQuality) {
        this.gpsQuality = gpsQuality;
    }

    /**
     * @param batteryVoltage the batteryVoltage to set
     */
    @Override
    public void setBattVoltage(Double batteryVoltage) {
        this.battVoltage = batteryVoltage;
    }


    /**
     * @return the dbMin
     */
    public Double getDbMin() {
        // Boxes the stored primitive, so this is never null; an unset value reads as 0.0.
        return dbMin;
    }

    /**
     * @return the dbMax
     */
    public Double getDbMax() {
        return dbMax;
    }

    /**
     * @return the ampLevel
     */
    @Override
    public Double getAmpLevel() {
        return ampLevel;
    }

    @Override
    public Double getLeakScore() {
        return leakScore;
    }

    @Override
    public int getLeakValue() {
        return leakValue;
    }


    /**
     * No-arg constructor that ORMLite uses to create instances when reading rows.
     */
    public Measurement() {
    }

    @Override
    public SoundSignal getSoundSignal() {
        // Returns the first linked sound signal or null when there is none; the collection is
        // filled by ORMLite when the row is read through a DAO, and the finally block closes the
        // iterator on every path so its database cursor is released.
        CloseableIterator signal = soundSignal.closeableIterator();
        try {
            if (!signal.hasNext())
                return null;
            return (SoundSignal) signal.next();
        } finally {
            signal.closeQuietly();
        }
    }

    @Override
    public Date getMeasStartTime() {
        return measStartTime;
    }

    @Override
    public Date getMeasStopTime() {
        return measStopTime;
    }

    public Date getReadTime() {
        return readTime;
    }

    @Override
    public int getSamplingTime() {
        return samplingTime;
    }

    @Override
    public Integer getId() {
        // Auto-boxed generated id; 0 until ORMLite assigns one on insert.
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }


    /**
     * Set measurement read time.
     * @param readTime the readTime to set
     */
    public void setReadTime(Date readTime) {
        this.readTime = readTime;
    }

    public MeasurementHistogram getHistogram() {
        // Same first-element read as getSoundSignal; the histogram table keeps measurement unique,
        // so at most one row can match.
        CloseableIterator h = histogram.closeableIterator();
        try {
            if (!h.hasNext())
                return null;
            return (MeasurementHistogram) h.next();
        } finally {
            h.closeQuietly();
        }
    }

    public Integer getGpsQuality() {
        return gpsQuality;
    }

    /**
     * This and the other setters that call HistogramMeasurementKt pass this instance along and set
     * no field of this class.
     */
    @Override
    public void setAlphaDeployment(LoggerDeployment2 loggerDeployment) {
        HistogramMeasurementKt.setAlphaDeployment(this, loggerDeployment);
    }

    @Nullable
    @Override
    public Integer getHistMeasCount() {
        // Always null; this entity stores no histogram measurement count, and setHistMeasCount
        // discards its argument.
        return null;
    }

    @Override
    public int[] getHistogramAsIntArray() {
        return HistogramMeasurementKt.decodeHistogram(this);
    }

    @Nullable
    @Override
    public Integer getRssi() {
        // setRssi below is a no-op and stores nothing in this class.
        return HistogramMeasurementKt.getRssi(this);
    }

    @Nullable
    @Override
    public MeasurementFields getNbiotLoggerMeasurement() {
        return HistogramMeasurementKt.getNbiotLoggerMeasurement(this);
    }

    public void setNbiotLoggerMeasurement(@Nullable MeasurementFields nbiotLoggerMeasurement) {
        HistogramMeasurementKt.setNbiotLoggerMeasurement(this, nbiotLoggerMeasurement);
    }

    @Override
    public void setRepeaterDeployment(RepeaterDeployment2 repeaterDeployment) {
        HistogramMeasurementKt.setRepeaterDeployment(this, repeaterDeployment);
    }

    @Override
    public void setTransferTime(Date transferTime) {
        HistogramMeasurementKt.setTransferTime(this, transferTime);
    }

    @Override
    public void setTransferUnitNo(@Nullable Integer transferUnitNo) {
        HistogramMeasurementKt.setTransferUnitNo(this, transferUnitNo);
    }

    @Override
    public void setTransferUnitType(@Nullable DeviceType transferUnitType) {
        HistogramMeasurementKt.setTransferUnitType(this, transferUnitType);
    }

    @Override
    public void setUserName(String userName) {
        HistogramMeasurementKt.setUserName(this, userName);
    }

    @Override
    public void setVersionNo(@Nullable Integer versionNo) {
        HistogramMeasurementKt.setVersionNo(this, versionNo);
    }

    @Override
    public void setRssi(@Nullable Integer rssi) { }

    @Override
    public void setHistMeasCount(@Nullable Integer histMeasCount) { }

    /**
     * Always null; setPeakDecibel discards its argument.
     */
    public Float getPeakDecibel() {
        return null;
    }

    @Override
    public void setPeakDecibel(Float peakDecibel) {
        // not supported
    }

    @Override
    public void setLowestDecibel(Float lowestDecibel) {
        // Stores the lowest level as dbMin by widening float to double, e.g. 0.1f becomes
        // 0.10000000149011612; a null Float throws on unboxing.
        this.dbMin = lowestDecibel;
    }

    @Override
    public void setLat(double lat) {
        HistogramMeasurementKt.setLat(this, lat);
    }

    @Override
    public void setLon(double lon) {
        HistogramMeasurementKt.setLon(this, lon);
    }

    @Override
    public Double getBandwidth() {
        // Always null; setBandwidth below discards its argument.
        return null;
    }

    @Override
    public void setBandwidth(Double bandwidth) { }

    @Override
    public void setTempMin(Double tempMin) {
        this.tempMin = tempMin;
    }

    @Override
    public void setTempMax(Double tempMax) {
        this.tempMax = tempMax;
    }

    @Override
    public Double getTempMin() {
        return tempMin;
    }

    @Override
    public Double getTempMax() {
        return tempMax;
    }

    /**
     * Get measurement raw histogram bytes
     * @return raw bytes
     */
    @Override
    public byte[] getHistogramData() {
        MeasurementHistogram measurementHistogram = getHistogram();
        // Null when the measurement has no histogram row, otherwise the bytes as held by that row.
        return measurementHistogram != null ? measurementHistogram.getRawData() : null;
    }

    @Override
    public Double getBattVoltage() {
        return battVoltage;
    }

    public Date getMeasDate() {
        return measDate;
    }
}
