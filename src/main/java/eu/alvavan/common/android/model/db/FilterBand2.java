/*
 * Holds one frequency band of a filter as an ORMLite table row: lower and upper bounds in Hz,
 * active and stop-band flags, a spectrum index, a correlation start time, selection and
 * normalization enums, and two required references to logger deployments. It implements Filter2
 * over Date. The Object-typed start-time accessors delegate to the Date-typed ones. Setters that
 * take the interface type cast their argument to the concrete persisted class.
 */
package eu.alvavan.common.android.model.db;

import app.spectrum.SelectionMode;
import app.spectrum.SpectrumType;
import app.sensor.deployment.device.node.NodeDeployment;
import app.sensor.deployment.device.node.geometry.SignalPair;
import app.model.filter.Filter2;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * Model for a band for the frequency filter of a {@link Correlation}.
 */
@DatabaseTable
public class FilterBand2 implements Filter2<Date> {
    /** The primary key. */
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * The column is NOT NULL, but a Java double always holds a value, so a band that is never set
     * is stored as 0.0 Hz rather than rejected.
     */
    @DatabaseField(canBeNull = false)
    private double minBoundary_Hz;

    @DatabaseField(canBeNull = false)
    private double maxBoundary_Hz;

    @DatabaseField(canBeNull = false)
    private boolean isActive;

    @DatabaseField(canBeNull = false)
    private boolean isStopBand;

    @DatabaseField(canBeNull = false)
    private int spectrumIndex;

    /**
     * Persisted as a date string and declared NOT NULL, so this must be set before the row is
     * created.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.DATE_STRING)
    private Date corrStartTime;

    /**
     * The column default is NONE. Both enum fields are left untouched by the full constructor.
     */
    @DatabaseField(defaultValue = "NONE")
    private SelectionMode filterType;

    @DatabaseField(defaultValue = "NONE")
    private SpectrumType filterNormalization;

    /**
     * Only the referenced deployment's id is stored. Deleting that loggerdeployment row deletes
     * this band through the cascade clause, and the same holds for the second reference.
     */
    @DatabaseField(canBeNull = false,
            foreign = true,
            columnDefinition = "integer references loggerdeployment(id) on delete cascade")
    private LoggerDeployment loggerDeployment1;

    @DatabaseField(canBeNull = false,
            foreign = true,
            columnDefinition = "integer references loggerdeployment(id) on delete cascade")
    private LoggerDeployment loggerDeployment2;

    /**
     * ORMLite builds rows through this constructor and then fills the fields, so it must stay
     * public and take no arguments.
     */
    public FilterBand2() {
        // required for ORMLite
    }

    /**
     * Returns the same Date as getCorrStartTime_2, widened to Object for callers that only see the
     * untyped form.
     */
    public Object getCorrStartTime() {
        return getCorrStartTime_2();
    }

    public SignalPair getCorrelation() {
        return getCorrelation_2();
    }

    public SpectrumType getFilterNormalization() {
        return filterNormalization;
    }

    @Override
    public SelectionMode getFilterType() {
        return filterType;
    }

    public int getId() {
        return id;
    }

    public NodeDeployment getLoggerDeployment1() {
        return loggerDeployment1;
    }

    public NodeDeployment getLoggerDeployment2() {
        return loggerDeployment2;
    }

    @Override
    public double getMaxBoundary_Hz() {
        return maxBoundary_Hz;
    }

    @Override
    public double getMinBoundary_Hz() {
        return minBoundary_Hz;
    }

    @Override
    public int getSpectrumIndex() {
        return spectrumIndex;
    }

    @Override
    public boolean isActive() {
        return isActive;
    }

    public boolean isStopBand() {
        return isStopBand;
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    /**
     * Casts to Date and dispatches to the Date overload. A null argument clears the field, while
     * any non-Date object throws ClassCastException.
     */
    public void setCorrStartTime(Object corrStartTime) {
        setCorrStartTime((Date) corrStartTime);
    }

    public void setCorrelation(SignalPair correlation) {
    }

    public void setFilterNormalization(SpectrumType filterNormalization) {
        this.filterNormalization = filterNormalization;
    }

    public void setFilterType(SelectionMode filterType) {
        this.filterType = filterType;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Only LoggerDeployment instances can be stored. Any other NodeDeployment implementation
     * throws ClassCastException here, while null passes the cast unchanged.
     */
    public void setLoggerDeployment1(NodeDeployment loggerDeployment) {
        loggerDeployment1 = (LoggerDeployment) loggerDeployment;
    }

    public void setLoggerDeployment2(NodeDeployment loggerDeployment) {
        loggerDeployment2 = (LoggerDeployment) loggerDeployment;
    }

    public void setMaxBoundary_Hz(double maxBoundary_Hz) {
        this.maxBoundary_Hz = maxBoundary_Hz;
    }

    public void setMinBoundary_Hz(double minBoundary_Hz) {
        this.minBoundary_Hz = minBoundary_Hz;
    }

    public void setSpectrumIndex(int spectrumIndex) {
        this.spectrumIndex = spectrumIndex;
    }

    public void setStopBand(boolean isStopBand) {
        this.isStopBand = isStopBand;
    }

    /**
     * Leaves id unset so that ORMLite generates it on insert. The deployment arguments are cast
     * like the setters, so they must be LoggerDeployment instances or null.
     */
    public FilterBand2(double minBoundary_Hz,
                       double maxBoundary_Hz,
                       boolean isActive,
                       boolean isStopBand,
                       int spectrumIndex,
                       Date corrStartTime,
                       NodeDeployment loggerDeployment1,
                       NodeDeployment loggerDeployment2) {
        this.minBoundary_Hz = minBoundary_Hz;
        this.maxBoundary_Hz = maxBoundary_Hz;
        this.isActive = isActive;
        this.isStopBand = isStopBand;
        this.spectrumIndex = spectrumIndex;
        this.corrStartTime = corrStartTime;
        this.loggerDeployment1 = (LoggerDeployment) loggerDeployment1;
        this.loggerDeployment2 = (LoggerDeployment) loggerDeployment2;
    }

    public Date getCorrStartTime_2() {
        return corrStartTime;
    }

    public void setCorrStartTime(Date corrStartTime) {
        this.corrStartTime = corrStartTime;
    }

    public Correlation getCorrelation_2() {
        return null;
    }
}
