/*
 * Names a persisted set of logger entries. Each set has a unique name, a creation date stored as a
 * date string, and a foreign collection of LoggerSetEntry rows that ORMLite fills when the set is
 * loaded. The public constructor stamps the current time at construction.
 */
package eu.alvavan.common.android.model.db;

import app.sensor.deployment.device.Entity;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class DeviceSet implements Entity {

    /**
     * No-argument constructor for ORMLite to build loaded rows; name and created stay null until
     * the columns are read.
     */
    DeviceSet() { }

    public DeviceSet (String name) {
        this.setName(name);
        this.setCreated(new Date());
    }

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(canBeNull = false, dataType = DataType.DATE_STRING)
    private Date created;

    /**
     * Unique, so inserting a second set with the same name fails on the unique index.
     */
    @DatabaseField(canBeNull = false, unique = true, uniqueIndexName = "idx_device_set_name")
    private String name;

    @ForeignCollectionField
    private ForeignCollection<LoggerSetEntry> loggerEntries;

    public Date getCreated() {
        return created;
    }

    @Override
    public Integer getId() {
        return id;
    }

    public ForeignCollection<LoggerSetEntry> getLoggerEntries() {
        return loggerEntries;
    }

    public String getName() {
        return name;
    }

    public void setCreated (Date created) {
        this.created = created;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setName (String name) {
        this.name = name;
    }

    /**
     * Returns the name, which is null on an instance made by the no-argument constructor until a
     * name is set.
     */
    @Override
    public String toString() {
        return this.getName();
    }

}
