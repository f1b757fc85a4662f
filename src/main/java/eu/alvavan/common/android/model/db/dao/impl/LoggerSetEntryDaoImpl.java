/*
 * Finds a logger's entry in a named device set by matching the entry's set against a sub-query of
 * device set ids.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.LoggerSetEntry;
import eu.alvavan.common.android.model.db.DeviceSet;

/**
 * DAO of {@link LoggerSetEntry} rows with the finders its callers use.
 */
public class LoggerSetEntryDaoImpl extends RuntimeDaoSupport<LoggerSetEntry> {

    public LoggerSetEntryDaoImpl(Dao<LoggerSetEntry, Integer> dao) {
        super(dao);
    }

    public LoggerSetEntry findEntryForDeviceSetNameAndLoggerId(String setName, int loggerId) {
        // The name is matched inside a sub-query on the DeviceSet table, so every set carrying
        // that name qualifies; both conditions are ANDed and the first match or null is returned.
        return first(null, true, w -> w.in("deviceSet_id", idsWhere(DeviceSet.class, "name", setName)),
                w -> w.eq("logger_id", loggerId));
    }
}
