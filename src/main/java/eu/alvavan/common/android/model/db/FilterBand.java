/*
 * Persists one frequency band of a correlation filter. A band holds lower and upper bounds, an
 * active flag, a stop-band flag and a spectrum index, plus optional selection and normalization
 * modes. Each band references a Correlation and is deleted with it, and one correlation can own
 * several bands. The six-argument constructor fills every required column. The two modes are set
 * afterwards through their setters, and the column default NONE covers a mode left unset.
 */
package eu.alvavan.common.android.model.db;

import app.sensor.deployment.device.node.NodeDeployment;
import app.sensor.deployment.device.node.geometry.SignalPair;
import app.model.filter.Filter2;
import app.spectrum.SelectionMode;
import app.spectrum.SpectrumType;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class FilterBand implements Filter2 <Date> {

    /**
     * Generated by the database on insert; 0 until then.
     */
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Required columns; nothing here checks that minBoundary_Hz is below maxBoundary_Hz.
     */
    @DatabaseField(canBeNull = false)
    private double minBoundary_Hz;

    @DatabaseField(canBeNull = false)
    private double maxBoundary_Hz;

    @DatabaseField(canBeNull = false)
    private boolean isActive;

    @DatabaseField(canBeNull = false)
    private boolean isStopBand;

    /**
     * Returned through the Filter2 interface by getSpectrumIndex; its range is not checked here.
     */
    @DatabaseField(canBeNull = false)
    private int spectrumIndex;

    /**
     * Unlike the spectrum and curve children, this foreign key is not unique, so several bands can
     * reference one correlation, and deleting the correlation deletes all of them.
     */
    @DatabaseField(canBeNull = false, columnDefinition = "integer references correlation(id) on delete cascade",
            foreign = true)
    private Correlation correlation;

    /**
     * Both mode fields may be null in Java; the column default NONE is declared for the database.
     */
    @DatabaseField(defaultValue = "NONE")
    private SelectionMode filterType;

    @DatabaseField(defaultValue = "NONE")
    private SpectrumType filterNormalization;


    /**
     * Sets every required column in one call; filterType and filterNormalization stay null on the
     * object until their setters run.
     */
    public FilterBand (double minBoundary_Hz,
                       double maxBoundary_Hz,
                       boolean isActive,
                       boolean isStopBand,
                       int spectrumIndex,
                       Correlation correlation) {
        this.minBoundary_Hz = minBoundary_Hz;
        this.maxBoundary_Hz = maxBoundary_Hz;
        this.isActive = isActive;
        this.isStopBand = isStopBand;
        this.spectrumIndex = spectrumIndex;
        this.correlation = correlation;
    }

    @Override
    public boolean isActive() {
        return isActive;
    }


    public NodeDeployment getLoggerDeployment1() {
        return null;
    }

    public NodeDeployment getLoggerDeployment2() {
        return null;
    }

    public Date getCorrStartTime() {
        return null;
    }

    /**
     * Returns the stored Correlation typed as a SignalPair keyed by Date.
     */
    public SignalPair<Date> getCorrelation() {
        return correlation;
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

    public boolean isStopBand() {
        return isStopBand;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public void setCorrStartTime(Date corrStartTime) {

    }


    /**
     * Requires a Correlation; any other SignalPair type throws ClassCastException.
     */
    public void setCorrelation(SignalPair correlation) {
        this.correlation = (Correlation) correlation;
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

    public void setLoggerDeployment1(NodeDeployment loggerDeployment1) {

    }

    public void setLoggerDeployment2(NodeDeployment loggerDeployment2) {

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

    public void setStopBand(boolean stopBand) {
        this.isStopBand = stopBand;
    }

    /**
     * No-argument constructor used by ORMLite when loading rows; fields keep Java defaults until
     * the columns are read.
     */
    public FilterBand() {
    }

}
