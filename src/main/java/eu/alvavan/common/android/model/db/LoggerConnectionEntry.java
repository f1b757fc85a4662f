/*
 * An ORMLite row that is read-only from Java: only ORMLite sets its fields, since there are no
 * setters or field-taking constructor.
 */
package eu.alvavan.common.android.model.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One {@link PipeSegment} on the pipe path of a {@link LoggerConnection}, at position
 * {@code segmentNo} along that path.
 */
@DatabaseTable
public class LoggerConnectionEntry {

    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Both foreign keys cascade on delete, so removing either the connection or the segment
     * removes this entry.
     */
    @DatabaseField(canBeNull = false, columnDefinition = "integer references loggerconnection(id) on delete cascade", foreign = true)
    private LoggerConnection loggerConnection;

    @DatabaseField(canBeNull = false, columnDefinition = "integer references pipesegment(id) on delete cascade", foreign = true)
    private PipeSegment pipeSegment;

    /**
     * Position along the path; nothing here keeps the numbers unique or gapless, so ordering by it
     * is left to queries.
     */
    @DatabaseField(canBeNull = false)
    private int segmentNo;

    public LoggerConnectionEntry() {
        // required for ORMLite
    }

    public Integer getId() {
        return id;
    }

    public LoggerConnection getLoggerConnection() {
        return loggerConnection;
    }

    public PipeSegment getPipeSegment() {
        return pipeSegment;
    }

    public int getSegmentNo() {
        return segmentNo;
    }
}
