/*
 * An ORMLite join row for the many-to-many relation between device sets and loggers; rows are
 * built with the two-argument constructor and read back by ORMLite through the empty one.
 */
package eu.alvavan.common.android.model.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Join row that puts one {@link Logger} into one {@link DeviceSet}.
 */
@DatabaseTable
public class LoggerSetEntry {

    @DatabaseField(generatedId = true)
    private int id;

    /**
     * The cascading keys remove the entry when either its set or its logger row is deleted.
     */
    @DatabaseField(canBeNull = false, columnDefinition = "integer references deviceset(id) on delete cascade", foreign = true)
    private DeviceSet deviceSet;

    @DatabaseField(canBeNull = false, columnDefinition = "integer references logger(id) on delete cascade", foreign = true)
    private Logger logger;

    public LoggerSetEntry() {
        // required for ORMLite
    }

    /**
     * id stays 0 until the row is created, when ORMLite fills in the generated id.
     */
    public LoggerSetEntry(DeviceSet deviceSet, Logger logger) {
        this.deviceSet = deviceSet;
        this.logger = logger;
    }

    public Integer getId() {
        return id;
    }

    public DeviceSet getDeviceSet() {
        return deviceSet;
    }

    public Logger getLogger() {
        return logger;
    }
}
