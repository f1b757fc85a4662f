/*
 * ORMLite entity for a named layer of imported pipe data in a project: it records the import time
 * and exposes its nodes and segments as foreign collections that ORMLite fills from rows pointing
 * back to it. Deleting the project deletes the layer; the name is required and indexed.
 */
package eu.alvavan.common.android.model.db;

import app.segment.ImportableSegment;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class PipeLayer implements ImportableSegment {
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(dataType = DataType.DATE_STRING)
    private Date imported;

    @DatabaseField(canBeNull = false, indexName = "idx_pipe_layer_name")
    private String name;

    @ForeignCollectionField
    private ForeignCollection<PipeNode> nodes;

    @ForeignCollectionField
    private ForeignCollection<PipeSegment> segments;

    @DatabaseField(canBeNull = false, columnDefinition = "integer references project(id) on delete cascade", foreign = true)
    private Project project;

    /**
     * Name-only constructor; project must still be set before insert because that column is
     * non-null.
     */
    public PipeLayer(String name) {
        setName(name);
    }

    /**
     * Package-private no-arg constructor used by ORMLite when reading rows.
     */
    PipeLayer() { }

    @Override
    public Integer getId() {
        return id;
    }

    public Date getImported() {
        return imported;
    }

    public String getName() {
        return name;
    }

    /**
     * Both collections are populated by ORMLite on instances read through a DAO.
     */
    public ForeignCollection<PipeNode> getNodes() {
        return nodes;
    }

    public Project getProject() {
        return project;
    }

    public ForeignCollection<PipeSegment> getSegments() {
        return segments;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public void setImported(Date imported) {
        this.imported = imported;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProject(Project project) {
        this.project = project;
    }
}
