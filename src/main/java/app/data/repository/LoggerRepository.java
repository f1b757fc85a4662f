/*
 * Persists loggers, named device sets and the entries linking a logger to a set. It fetches the
 * ORMLite DAOs from SelectionManager's database manager on every call instead of holding any DAO
 * in a field. Logger rows are keyed by the value passed as nodeSerialNo or returned by getId.
 * Several methods cast the incoming device to Logger, so callers must pass Logger instances.
 * setValue relies on findValue and on the logger already being stored.
 */
package app.data.repository;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import app.db.repo.dao.ValueDao;
import app.selection.SelectionManager;
import app.sensor.deployment.device.Device;
import app.sensor.deployment.device.node.NodeDevice;

import eu.alvavan.common.android.model.db.DeviceSet;
import eu.alvavan.common.android.model.db.Logger;
import eu.alvavan.common.android.model.db.LoggerSetEntry;

import java.util.Date;
import java.util.List;

@SuppressLint("UseSparseArrays")
public class LoggerRepository implements ValueDao<Date, Date> {

    /**
     * Upsert by primary key: an existing row with the device's id is updated, otherwise a new row
     * is created. The device must be a Logger or the cast throws.
     */
    @Override
    public void saveLogger(final Device<?> nodeDevice) {
        RuntimeExceptionDao<Logger, Integer> loggerDao = SelectionManager.getDatabaseManager().getDb().getLoggerDao();
        Logger existing = loggerDao.queryForId(nodeDevice.getId());
        if (existing != null) {
            loggerDao.update((Logger) nodeDevice);
        } else {
            loggerDao.create((Logger) nodeDevice);
        }
    }

    @Override
    public void deleteLogger(int nodeSerialNo) {
        SelectionManager.getDatabaseManager().getDb().getLoggerDao().deleteById(nodeSerialNo);
    }

    /**
     * Idempotent: when the set already contains this logger nothing is written, so repeated calls
     * never create a duplicate entry.
     */
    @Override
    public void setValue(String setName, int nodeSerialNo) {
        // add to deviceset if not exists
        LoggerSetEntry loggerSetEntry = SelectionManager.getDatabaseManager().getDb().getLoggerSetEntryDao()
                .findEntryForDeviceSetNameAndLoggerId(setName, nodeSerialNo);
        if (loggerSetEntry == null) {
            // If no set with this name exists, findValue creates it, so deviceSet is never null
            // here.
            DeviceSet deviceSet = findValue(setName);
            // Reads the stored logger by serial number so the new entry links to the persisted
            // row.
            Logger logger = SelectionManager.getDatabaseManager().getDb().getLoggerDao().queryForId(nodeSerialNo);
            loggerSetEntry = new LoggerSetEntry(deviceSet, logger);
            SelectionManager.getDatabaseManager().getDb().getLoggerSetEntryDao().create(loggerSetEntry);
        }
    }

    @NonNull
    @Override
    public List<Logger> getAllLoggers() {
        return SelectionManager.getDatabaseManager().getDb().getLoggerDao().queryForAll();
    }

    /**
     * Unlike newLogger, a missing logger is created and stored before it is returned, so the
     * result has a database row.
     */
    @NonNull
    @Override
    public Logger getOrCreateLogger(int nodeSerialNo) {
        Logger nodeDevice = SelectionManager.getDatabaseManager().getDb().getLoggerDao().findLoggerForSerialNo(nodeSerialNo);
        if (nodeDevice == null) {
            nodeDevice = new Logger(nodeSerialNo);
            SelectionManager.getDatabaseManager().getDb().getLoggerDao().create(nodeDevice);
        }
        return nodeDevice;
    }

    @NonNull
    @Override
    public DeviceSet findValue(String setName) {
        DeviceSet deviceSet = SelectionManager.getDatabaseManager().getDb().getDeviceSetDao().findDeviceSetForName(setName);
        if (deviceSet == null) {
            deviceSet = new DeviceSet(setName);
            SelectionManager.getDatabaseManager().getDb().getDeviceSetDao().create(deviceSet);
        }
        return deviceSet;
    }

    @Override
    public Logger findLogger(int nodeSerialNo) {
        return SelectionManager.getDatabaseManager().getDb().getLoggerDao().findLoggerForSerialNo(nodeSerialNo);
    }

    /**
     * Only builds an unsaved Logger; nothing reaches the database until it is passed to
     * saveLogger.
     */
    @NonNull
    @Override
    public Logger newLogger(int nodeSerialNo) {
        return new Logger(nodeSerialNo);
    }

    /**
     * The device must be a Logger; only an existing row is updated, nothing is created.
     */
    @Override
    public void updateLogger(@NonNull NodeDevice nodeDevice) {
        SelectionManager.getDatabaseManager().getDb().getLoggerDao().update((Logger) nodeDevice);
    }

}
