/*
 * Maps a named area belonging to a project to a row that is deleted along with its project.
 * ORMLite fills its logger-deployment and measurement-period collections from rows that reference
 * it. Each constructor chains to the no-argument one, so every new instance starts with a creation
 * time of now.
 */
package eu.alvavan.common.android.model.db;

import app.sensor.deployment.Area2;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class Area implements Area2 {

    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Owning project.
     */
    @DatabaseField(canBeNull = false, unique = false, columnDefinition = "integer references project(id) on delete cascade", foreign = true)
    private Project project;

    @DatabaseField(canBeNull = false, unique = false, indexName = "idx_area_name")
    private String name;

    @DatabaseField(dataType = DataType.DATE_STRING, indexName = "idx_area_created")
    private Date created;

    /**
     * Populated by ORMLite when the area is loaded through a DAO, not by the constructors here.
     */
    @ForeignCollectionField
    private ForeignCollection<LoggerDeployment> loggerDeployments;

    @ForeignCollectionField
    private ForeignCollection<MeasurementPeriod> measurementPeriods;

    public Area() {
        // Runs even when ORMLite instantiates a row; the stored column value then replaces this
        // timestamp.
        this.setCreated(new Date());
    }

    /**
     * Creates a new area with the specified name.
     */
    public Area(String name) {

        // Chaining through this() ensures created is set before the name.
        this();
        this.setName(name);
    }

    public Area(String name, Project project) {

        this(name);
        this.setProject(project);
    }

    public Date getCreated() {
        return created;
    }

    public Integer getId() {
        return id;
    }

    public ForeignCollection<LoggerDeployment> getLoggerDeployments() {
        return loggerDeployments;
    }

    public String getName() {
        return this.name;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public String toString() {
        // Returns the bare name, so it is null for an area created without one.
        return this.getName();
    }

    @Override
    public Project getProject() {
        return project;
    }
}
