package eu.alvavan.common.android.model.db;

import app.segment.SegmentInfo;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class LoggerConnection implements SegmentInfo {

    /** The primary key. */
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Both ends cascade, so deleting either logger deployment deletes this connection and, with
     * it, the link to its correlations.
     */
    @DatabaseField(canBeNull = false,
            foreign = true,
            columnDefinition = "integer references loggerDeployment(id) on delete cascade")
    private LoggerDeployment loggerDeployment1;

    @DatabaseField(canBeNull = false,
            foreign = true,
            columnDefinition = "integer references loggerDeployment(id) on delete cascade")
    private LoggerDeployment loggerDeployment2;

    @DatabaseField(canBeNull = false)
    private boolean selected;

    /**
     * A boxed Double, so an unset shift is stored as null and stays distinct from a shift of zero.
     */
    @DatabaseField
    private Double shiftWhenSelected;

    /**
     * The custom pipe length of this connection or {@code null} if it's not set.
     */
    @DatabaseField
    private Double pipeLength;

    /**
     * The calculated pipe length of this connection or {@code null} if it's not set.
     */
    @DatabaseField
    private Double dtPath;

    /** The correlations measured via this logger connection. */
    @ForeignCollectionField(eager = false)
    private ForeignCollection<Correlation> correlations;

    /** The {@link LoggerConnectionEntry}ies of this logger connection in order of SegmentNo. */
    @ForeignCollectionField(orderColumnName = "segmentNo", eager = false)
    private ForeignCollection<LoggerConnectionEntry> loggerConnectionEntries;

    public LoggerConnection() {
        // required for ORMLite
    }

    /**
     * Lazy collection: each iteration queries the database. It is null on an instance that was not
     * loaded through ORMLite.
     */
    public ForeignCollection<Correlation> getCorrelations() {
        return correlations;
    }

    public Double getDtPath() {
        return dtPath;
    }

    @Override
    public Integer getId() {
        return id;
    }

    /**
     * Iterates in ascending segmentNo order. It is lazy like the correlations, so each pass
     * queries the database.
     */
    public ForeignCollection<LoggerConnectionEntry> getLoggerConnectionEntries() {
        return loggerConnectionEntries;
    }

    public LoggerDeployment getLoggerDeployment1() {
        return loggerDeployment1;
    }

    public LoggerDeployment getLoggerDeployment2() {
        return loggerDeployment2;
    }

    public Double getPipeLength() {
        return pipeLength;
    }

    public Double getShiftWhenSelected() {
        return shiftWhenSelected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setDtPath(Double dtPath) {
        this.dtPath = dtPath;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLoggerDeployment1(LoggerDeployment loggerDeployment1) {
        this.loggerDeployment1 = loggerDeployment1;
    }

    public void setLoggerDeployment2(LoggerDeployment loggerDeployment2) {
        this.loggerDeployment2 = loggerDeployment2;
    }

    /**
     * Sets the custom pipe length.
     * @param pipeLength The pipe length in meters.
     */
    public void setPipeLength(Double pipeLength) {
        this.pipeLength = pipeLength;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setShiftWhenSelected(Double shiftWhenSelected) {
        this.shiftWhenSelected = shiftWhenSelected;
    }

    public double getMaxTime() {
        return 0.0;
    }

    public void setMaxTime(double maxTime) {
    }
}
