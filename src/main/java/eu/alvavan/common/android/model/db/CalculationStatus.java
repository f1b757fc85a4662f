/*
 * An ORMLite row mapped to its own table, whose only data is a link to its project.
 */
package eu.alvavan.common.android.model.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Calculation status row of a {@link Project}; the project holds these in a foreign collection.
 */
@DatabaseTable
public class CalculationStatus {

    @DatabaseField(generatedId = true)
    private int id;

    /**
     * The column definition adds a foreign key with on delete cascade, so deleting a project row
     * deletes its statuses in the database.
     */
    @DatabaseField(canBeNull = false, columnDefinition = "integer references project(id) on delete cascade", foreign = true)
    private Project project;

    public CalculationStatus() {
        // required for ORMLite
    }

    public Integer getId() {
        return id;
    }

    public Project getProject() {
        return project;
    }
}
