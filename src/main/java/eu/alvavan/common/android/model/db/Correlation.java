/*
 * Persists one correlation result between two sound signals from two logger deployments as an
 * ORMLite row that serves as a SignalPair keyed by Date. Scalar results, the position and the
 * optional peak-suppression bounds live in columns. The spectrum, the correlation curve and the
 * coherence spectrum sit in child tables that point back here. The public Snapshot getters fetch
 * the first child row through a private helper, decode its floats and wrap them in a DoubleSeries
 * with a start and a step. Deleting either signal or either deployment cascades to this row, while
 * deleting the logger connection only clears the link.
 */
package eu.alvavan.common.android.model.db;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.geo.model.Coordinate;
import app.geo.model.GeoCoord;
import app.segment.SegmentInfo;
import app.sensor.deployment.device.Spectrum;
import app.sensor.deployment.device.node.NodeDeployment;
import app.sensor.deployment.device.node.geometry.GeometryKt;
import app.sensor.deployment.device.node.geometry.SignalPair;
import app.sensor.deployment.device.node.geometry.SoundSignalKt;
import measurement.signal.SignalMeasurement;
import app.model.filter.Filter2;
import util.codec.BinaryCodec;
import datetime.DateFormats;
import data.series.DoubleSeries;
import data.series.Snapshot;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class Correlation implements SignalPair<Date> {

    /**
     * Generated by the database on insert and 0 before that; getId boxes it into an Integer.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(canBeNull = false, columnDefinition = "integer references soundSignal(id) on delete cascade",
            foreign = true)
    @ForeignCollectionField(orderColumnName = "minBoundary_Hz")
    private SoundSignal soundSignal1;

    @DatabaseField(canBeNull = false, columnDefinition = "integer references soundSignal(id) on delete cascade",
            foreign = true)
    private SoundSignal soundSignal2;

    /**
     * Both deployments are required and cascade on delete; getLoggerDeploymentId1 and
     * getLoggerDeploymentId2 dereference them, so both must be set before those getters run.
     */
    @DatabaseField(canBeNull = false, columnDefinition = "integer references loggerDeployment(id) on delete cascade",
            foreign = true)
    private LoggerDeployment loggerDeployment1;

    @DatabaseField(canBeNull = false, columnDefinition = "integer references loggerDeployment(id) on delete cascade",
            foreign = true)
    private LoggerDeployment loggerDeployment2;

    /**
     * Optional link: deleting the referenced loggerConnection row sets this column to null instead
     * of removing the correlation, which is why getLoggerConnectionId checks for null.
     */
    @DatabaseField(columnDefinition = "integer references loggerConnection(id) on delete set null",
            foreign = true)
    private LoggerConnection loggerConnection;

    /**
     * Kept as a date string under the format given here and indexed as idx_corr_date;
     * setMeasStartTime normalizes the value through DateFormats before storing it.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.DATE_STRING, format = "yyy-MM-dd",
            indexName = "idx_corr_date")
    private Date measDate;

    /**
     * Also sets the time step of getCorrelationCurve as 1 / samplingRate, so a rate of 1000 gives
     * 0.001 and a rate of 0 gives an infinite step.
     */
    @DatabaseField(canBeNull = false)
    private double samplingRate;

    @DatabaseField(canBeNull = false)
    private boolean isPipeProvided;

    @DatabaseField(canBeNull = false)
    private double quality;

    @DatabaseField(canBeNull = false)
    private double maxTime;

    @DatabaseField(canBeNull = false)
    private double maxVal;

    @DatabaseField(canBeNull = false)
    private double latitude;

    @DatabaseField(canBeNull = false)
    private double longitude;

    /**
     * Boxed Double makes the two peak-suppression bounds and dbMax optional columns, whereas the
     * primitive columns default to 0 and cannot be null.
     */
    @DatabaseField
    private Double peakSupprMinDt_s;

    @DatabaseField
    private Double peakSupprMaxDt_s;

    @DatabaseField
    private Double dbMax;

    @DatabaseField(canBeNull = false)
    private double distA;

    @DatabaseField(canBeNull = false)
    private double distB;

    /**
     * Each child table references this row through a unique foreign key, so each of these
     * collections holds at most one element, and only the first is read.
     */
    @ForeignCollectionField()
    private ForeignCollection<CorrelationSpectrum> spectrum;

    @ForeignCollectionField()
    private ForeignCollection<CorrelationCurve> curve;

    @ForeignCollectionField()
    private ForeignCollection<CorrelationCoherenceSpectrum> coherenceSpectrum;

    /**
     * Opens a database iterator and returns the first element, or null when the collection is
     * empty. The finally block closes the iterator, so the cursor is released on both return paths
     * and on exceptions. If the collection field was never assigned, it is null and this method
     * throws.
     */
    @Nullable
    private CorrelationCoherenceSpectrum getCoherenceSpectrum() {

        final CloseableIterator<CorrelationCoherenceSpectrum>
                iterator = coherenceSpectrum.closeableIterator();

        try {
            if (!iterator.hasNext()) return null;
            return iterator.next();
        } finally {
            iterator.closeQuietly();
        }
    }

    /**
     * Same first-element lookup as getCoherenceSpectrum, over the curve collection.
     */
    @Nullable
    private CorrelationCurve getCurve() {

        final CloseableIterator<CorrelationCurve>
                iterator = curve.closeableIterator();

        try {
            if (!iterator.hasNext()) return null;
            return iterator.next();
        } finally {
            iterator.closeQuietly();
        }
    }

    /**
     * Same first-element lookup, over the spectrum collection.
     */
    @Nullable
    private CorrelationSpectrum getSpectrum() {

        final CloseableIterator<CorrelationSpectrum>
                iterator = spectrum.closeableIterator();

        try {
            if (!iterator.hasNext()) return null;
            return iterator.next();
        } finally {
            iterator.closeQuietly();
        }
    }

    @Override
    public GeoCoord getCoord() {
        return new GeoCoord(this.latitude, this.longitude);
    }

    /**
     * Returns null when there is no child row or no decoded data. Otherwise the series starts at
     * 0, and its step is the child's sampling rate divided by twice the value count: a rate of
     * 8000 with 512 values gives 8000 / 1024 = 7.8125, and an empty array gives an infinite step.
     */
    @Nullable
    public Snapshot getCorrelationCoherenceSpectrum() {
        final Spectrum coherenceSpectrum = getCoherenceSpectrum();
        if (coherenceSpectrum == null) return null;

        final float[] values = coherenceSpectrum.getSpectrumData();
        if (values == null) return null;

        final Snapshot result = new DoubleSeries(
                BinaryCodec.floatsToDoubles(values),
                0, coherenceSpectrum.getSamplingRate() / (values.length * 2));

        return result;
    }

    /**
     * Uses this correlation's own sampling rate, not a child's. The start is -n / 2 with integer
     * division truncating toward zero, so 101 values start at -50 and 100 values also start at
     * -50; the step is 1 / samplingRate.
     */
    @Nullable
    public Snapshot getCorrelationCurve() {
        final CorrelationCurve curve = getCurve();
        if (curve == null) return null;

        final float[] values = curve.getCurveData();
        if (values == null) return null;

        final Snapshot result = new DoubleSeries(
                BinaryCodec.floatsToDoubles(values),
                - values.length / 2, 1 / getSamplingRate());

        return result;
    }

    /**
     * Same null checks and decoding as getCorrelationCoherenceSpectrum, applied to the spectrum
     * child.
     */
    @Nullable
    public Snapshot getCorrelationSpectrum() {
        final Spectrum spectrum = getSpectrum();
        if (spectrum == null) return null;

        final float[] values = spectrum.getSpectrumData();
        if (values == null) return null;

        final Snapshot result = new DoubleSeries(
                BinaryCodec.floatsToDoubles(values),
                0, spectrum.getSamplingRate() / (values.length * 2));

        return result;
    }

    @Nullable
    public Double getDbMax() {
        return dbMax;
    }

    @Override
    public double getDistA() {
        return distA;
    }

    @Override
    public double getDistB() {
        return distB;
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Nullable
    public LoggerConnection getLoggerConnection() {
        return loggerConnection;
    }

    /**
     * Null when no connection is linked; otherwise the connection's id.
     */
    @Nullable
    public Integer getLoggerConnectionId() {
        return (loggerConnection == null ? null : loggerConnection.getId());
    }

    @Override
    public Integer getLoggerDeploymentId1() {
        return loggerDeployment1.getId();
    }

    @Override
    public Integer getLoggerDeploymentId2() {
        return loggerDeployment2.getId();
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    public double getMaxTime() {
        return maxTime;
    }

    public double getMaxVal() {
        return maxVal;
    }

    /**
     * Returns the value stored by setMeasStartTime, which is the normalized date rather than the
     * instant passed in.
     */
    public @NonNull Date getMeasStartTime() {
        return measDate;
    }

    @Nullable
    public Double getPeakSupprMaxDt_s() {
        return peakSupprMaxDt_s;
    }

    @Nullable
    public Double getPeakSupprMinDt_s() {
        return peakSupprMinDt_s;
    }

    @Override
    public double getQuality() {
        return quality;
    }

    public double getSamplingRate() {
        return samplingRate;
    }

    @Override
    public Integer getSoundSignalId1() {
        return soundSignal1.getId();
    }

    @Override
    public Integer getSoundSignalId2() {
        return soundSignal2.getId();
    }

    @Override
    public boolean isPipeProvided() {
        return isPipeProvided;
    }

    /**
     * Splits the coordinate into the latitude and longitude columns; the Coordinate overload below
     * does the same.
     */
    public void setCoord(GeoCoord coord) {
        setLatitude(coord.getLat());
        setLongitude(coord.getLon());
    }

    public void setDbMax(@Nullable Double dbMax) {
        this.dbMax = dbMax;
    }

    public void setDistA(double distA) {
        this.distA = distA;
    }

    public void setDistB(double distB) {
        this.distB = distB;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * Casts to LoggerConnection, so any other SegmentInfo type throws ClassCastException, while
     * null passes the cast and clears the link.
     */
    public void setLoggerConnection(SegmentInfo segment) {
        this.loggerConnection = (LoggerConnection) segment;
    }

    /**
     * Accepts only LoggerDeployment instances, as does setLoggerDeployment2; any other
     * NodeDeployment type throws ClassCastException.
     */
    public void setLoggerDeployment1(NodeDeployment deployment) {
        this.loggerDeployment1 = (LoggerDeployment) deployment;
    }

    public void setLoggerDeployment2(NodeDeployment deployment) {
        this.loggerDeployment2 = (LoggerDeployment) deployment;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setMaxTime(double maxTime) {
        this.maxTime = maxTime;
    }

    public void setMaxVal(double maxVal) {
        this.maxVal = maxVal;
    }

    public void setPeakSupprMaxDt_s(@Nullable Double peakSupprMaxDt_s) {
        this.peakSupprMaxDt_s = peakSupprMaxDt_s;
    }

    public void setPeakSupprMinDt_s(@Nullable Double peakSupprMinDt_s) {
        this.peakSupprMinDt_s = peakSupprMinDt_s;
    }

    public void setPipeProvided(boolean pipeProvided) {
        isPipeProvided = pipeProvided;
    }

    public void setQuality(double quality) {
        this.quality = quality;
    }

    public void setSamplingRate(double samplingRate) {
        this.samplingRate = samplingRate;
    }

    /**
     * Accepts only SoundSignal instances, as does setSoundSignal2; any other SignalMeasurement
     * throws ClassCastException.
     */
    public void setSoundSignal1(SignalMeasurement signal) {
        this.soundSignal1 = (SoundSignal) signal;
    }

    public void setSoundSignal2(SignalMeasurement signal) {
        this.soundSignal2 = (SoundSignal) signal;
    }

    public void setCoord(Coordinate coord) {
        setLatitude(coord.getLat());
        setLongitude(coord.getLon());
    }

    @Override
    public LoggerDeployment getLoggerDeployment1() {
        return loggerDeployment1;
    }

    @Override
    public LoggerDeployment getLoggerDeployment2() {
        return loggerDeployment2;
    }

    @Override
    public SoundSignal getSoundSignal1() {
        return soundSignal1;
    }

    @Override
    public SoundSignal getSoundSignal2() {
        return soundSignal2;
    }

    /**
     * Stores the DateFormats-normalized form, not the argument itself.
     */
    public void setMeasStartTime(@NonNull Date measStartTime) {
        this.measDate = DateFormats.normalizeDate(measStartTime);
    }

    public Filter2[] getFilterBands() {
        return null;
    }

    /**
     * Delegates to SoundSignalKt.isBothHighCompression, passing this pair.
     */
    public boolean isHighCompression() {
        return SoundSignalKt.isBothHighCompression(this);
    }

    /**
     * Delegates to SoundSignalKt.isSignalPairSuppressed, passing this pair.
     */
    public boolean isFrequencyDomain() {
        return SoundSignalKt.isSignalPairSuppressed(this);
    }

    /**
     * Delegates to GeometryKt.isPipeProvidedDefault with this pair instead of returning the
     * isPipeProvided column directly.
     */
    public boolean isSynced() {
        return GeometryKt.isPipeProvidedDefault(this);
    }

}
