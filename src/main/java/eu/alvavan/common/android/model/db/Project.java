/*
 * Maps a project to an ORMLite table row with a unique name, operating type and creation and
 * modification times. ORMLite supplies its nodes, segments, areas, layers and calculation statuses
 * as foreign collections keyed by their project column. The default diameter, material and sound
 * velocity live only in memory, because those fields carry no @DatabaseField. The temperature and
 * threshold getters compute nothing here and delegate to ProjectKt with the project as argument.
 */
package eu.alvavan.common.android.model.db;

import androidx.annotation.NonNull;

import app.operating.OperatingType;
import app.pipe.PipeDiameter;
import app.pipe.PipeMaterial;
import app.sensor.deployment.Project2;
import app.sensor.deployment.ProjectKt;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.TimeZone;

@DatabaseTable
public class Project implements Project2<Date> {

    @DatabaseField(generatedId = true)
    private int id;
    /**
     * The unique index makes the database reject a second project with the same name.
     */
    @DatabaseField(canBeNull = false, unique = true, uniqueIndexName = "idx_project_name")
    private String name;
    @DatabaseField(canBeNull = false)
    private OperatingType operatingType;

    /**
     * Both timestamps are non-null columns; the constructor fills them so a new object can be
     * inserted at once.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.DATE_STRING)
    private Date created;

    @DatabaseField(canBeNull = false, dataType = DataType.DATE_STRING)
    private Date modified;

    @DatabaseField
    private int zsNetId;
    @DatabaseField
    private String zsNetName;

    /**
     * ORMLite fills this and the other collections when the project is read through a DAO, from
     * the rows whose project column points here.
     */
    @ForeignCollectionField
    private ForeignCollection<PipeNode> pipeNodes;
    @ForeignCollectionField
    private ForeignCollection<PipeSegment> pipeSegments;

    /**
     * Areas come back ordered by their created column, layers below by name.
     */
    @ForeignCollectionField(orderColumnName = "created")
    private ForeignCollection<Area> areas;

    @ForeignCollectionField(orderColumnName = "name")
    private ForeignCollection<PipeLayer> pipeLayers;

    @ForeignCollectionField
    private ForeignCollection<CalculationStatus> calculationStatuses;

    /**
     * No column backs this or the next two fields, so a project loaded from the database starts
     * with null, null and 0 here.
     */
    private PipeDiameter defaultDiameter;
    private PipeMaterial defaultMaterial;
    private double defaultSoundVelocity;

    public Project() {
        // Two separate Date objects are used, so created and modified can differ by a millisecond.
        setCreated(new Date());
        setModified(new Date());
    }

    @Override
    public Integer getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getModified() {
        return modified;
    }

    public void setModified(Date modified) {
        this.modified = modified;
    }

    public int getZsNetId() {
        return zsNetId;
    }

    public void setZsNetId(int zsNetId) {
        this.zsNetId = zsNetId;
    }

    public String getZsNetName() {
        return zsNetName;
    }

    public void setZsNetName(String zsNetName) {
        this.zsNetName = zsNetName;
    }

    public ForeignCollection<PipeNode> getPipeNodes() {
        return pipeNodes;
    }

    public ForeignCollection<PipeSegment> getPipeSegments() {
        return pipeSegments;
    }

    @Override
    public ForeignCollection<Area> getAreas() {
        return areas;
    }

    public ForeignCollection<CalculationStatus> getCalculationStatuses() {
        return calculationStatuses;
    }

    public Project(String name, OperatingType operatingType) {
        // Calls this() first so the timestamps are set before name and type.
        this();
        setName(name);
        setOperatingType(operatingType);
    }

    @Override
    public OperatingType getOperatingType() {
        return operatingType;
    }

    @Override
    public void setOperatingType(OperatingType o) {
        this.operatingType = o;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String n) {
        this.name = n;
    }

    @Override
    public String toString() {
        // Returns the name as is, so it is null until setName has run.
        return getName();
    }

    @Override
    public void setPipeDiameter(PipeDiameter pipeDiameter) {
        this.defaultDiameter = pipeDiameter;
    }

    public PipeDiameter getPipeDiameter() {
        return defaultDiameter;
    }

    @Override
    public void setPipeMaterial(PipeMaterial pipeMaterial) {
        this.defaultMaterial = pipeMaterial;
    }

    public PipeMaterial getPipeMaterial() {
        return defaultMaterial;
    }

    @Override
    public void setSoundVelocity(double soundVelocity) {
        this.defaultSoundVelocity = soundVelocity;
    }

    @Override
    public double getSoundVelocity() {
        return defaultSoundVelocity;
    }

    public ForeignCollection<PipeLayer> getPipeLayers() {
        return pipeLayers;
    }

    @Override
    public String getTimeZoneId() {
        // Returns the device's current default zone at each call; no zone is stored with the
        // project.
        return TimeZone.getDefault().getID();
    }

    public void setTimeZoneId(@NonNull String id) {
        ProjectKt.setName(this, id);
    }

    public void setActive(boolean active) {
    }

    /**
     * This and the following threshold getters read their values through ProjectKt rather than
     * from fields of this class.
     */
    public Double getAlphaMaxTemp() {
        return ProjectKt.getMaxTempLimit(this);
    }

    public Double getAlphaMinTemp() {
        return ProjectKt.getMinTempLimit(this);
    }

    public Integer getAlphaMaxTempDaysThreshold1() {
        return ProjectKt.getDefaultMinCount(this);
    }

    public Integer getAlphaMinTempDaysThreshold1() {
        return ProjectKt.getMinCount(this);
    }

    public Integer getAlphaMaxTempDaysThreshold2() {
        return ProjectKt.getDefaultMaxCount(this);
    }

    public Integer getAlphaMinTempDaysThreshold2() {
        return ProjectKt.getMaxCount(this);
    }

    public Double getRepeaterMaxTemp() {
        return ProjectKt.getDefaultMaxTempLimit(this);
    }

    public Double getRepeaterMinTemp() {
        return ProjectKt.getDefaultMinTempLimit(this);
    }

    public Integer getRepeaterMaxTempThreshold1() {
        return ProjectKt.getThresholdMinCount(this);
    }

    public Integer getRepeaterMinTempThreshold1() {
        return ProjectKt.getThresholdCount(this);
    }

    public Integer getRepeaterMaxTempThreshold2() {
        return ProjectKt.getThresholdMaxCount(this);
    }

    public Integer getRepeaterMinTempThreshold2() {
        return ProjectKt.getMaxThresholdCount(this);
    }

    public Double getLoggerMaxTemp() {
        return ProjectKt.getMaxTempAlarm(this);
    }

    public Double getLoggerMinTemp() {
        return ProjectKt.getMinTempAlarm(this);
    }

    public Integer getLoggerMaxTempThreshold1() {
        return ProjectKt.getDefaultStepCount(this);
    }

    public Integer getLoggerMaxTempThreshold2() {
        return ProjectKt.getStepCount(this);
    }

    public Integer getLoggerMinTempThreshold1() {
        return ProjectKt.getStepCountDefault(this);
    }

    public Integer getLoggerMinTempThreshold2() {
        return ProjectKt.getStepCountLimit(this);
    }

    public Integer getLoggerPeakDB0Threshold1() {
        return ProjectKt.getUnitCount(this);
    }

    public Integer getLoggerPeakDB0Threshold2() {
        return ProjectKt.getDefaultUnitCount(this);
    }

    @Override
    public void setLastAmiRecordingImport(Date importTime) {
        // No column here holds the import time; ProjectKt records it.
        ProjectKt.setLastAmiRecordingImport(this, importTime);
    }

    public boolean isActive() {
        // Returns true for every project.
        return true;
    }

    public boolean isRequestPreviousDayData() {
        return ProjectKt.isSuppressPelriRoOlderThanTwoYears(this);
    }

    @Override
    public boolean isSuppressPelriRoOlderThanTwoYears() {
        return ProjectKt.isArchived(this);
    }


    @Override
    public Date getLastCalculationRun() {
        return null;
    }

    public void setLastCalculationRun(@NonNull Date time) {
    }
}
