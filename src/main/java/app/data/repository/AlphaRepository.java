/*
 * Persists Alpha devices and their key-value settings through the database helper reached via
 * SelectionManager. Settings are read as a Records collection built by AlphaSettingMapper, in
 * which every loaded entry starts CLEAN. They are written back by putRecords, which deletes each
 * changed key and re-creates the NEW or DIRTY ones. setValue ties these together as load, modify,
 * save, so one change goes through a full read followed by a rewrite of the changed entries.
 */
package app.data.repository;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import app.selection.SelectionManager;
import app.data.settings.AlphaSettingMapper;
import app.sensor.deployment.device.Device;
import app.sensor.deployment.device.logger.LoggerDevice;
import app.model.store.Batch;
import app.model.store.Record;
import app.model.store.Records;
import app.db.repo.dao.ProjectDao;
import eu.alvavan.common.android.model.db.Alpha;
import eu.alvavan.common.android.model.db.AlphaSetting;

import java.util.ArrayList;
import java.util.List;

public class AlphaRepository implements ProjectDao<java.util.Date> {

    /**
     * Updates when a row with the device's id exists, otherwise creates one. The device must be an
     * Alpha.
     */
    @Override
    public void saveAlpha(Device<?> device) {
        RuntimeExceptionDao<Alpha, Integer> dao =
                SelectionManager.getDatabaseManager().getDb().getAlphaDao();
        if (dao.queryForId(device.getId()) != null) {
            dao.update((Alpha) device);
        } else {
            dao.create((Alpha) device);
        }
    }

    @NonNull
    @Override
    public Records getRecords(int alphaId) {
        List<AlphaSetting> settings =
                SelectionManager.getDatabaseManager().getDb().getAlphaSettingDao()
                        .findSettings(alphaId);
        Batch<AlphaSetting> mapper = new AlphaSettingMapper();
        mapper.addAll(settings);
        return mapper.build();
    }

    /**
     * Any record that is not CLEAN has its stored setting deleted first, so a DIRTY key is
     * replaced rather than duplicated. Only NEW and DIRTY records are created again, so any other
     * non-clean state ends up deleted. Example: a CLEAN, b DIRTY and c NEW deletes b and c, then
     * creates b and c with their current values.
     */
    @Override
    public void putRecords(int alphaId, @NonNull Records records) {
        Alpha alpha =
                SelectionManager.getDatabaseManager().getDb().getAlphaDao().queryForId(alphaId);
        List<Record> recordList = records.toList();
        ArrayList<String> toDelete = new ArrayList<>();
        for (Record record : recordList) {
            if (record.getState() != Record.State.CLEAN) {
                toDelete.add(record.getKey());
            }
        }
        SelectionManager.getDatabaseManager().getDb().getAlphaSettingDao()
                .deleteSettings(alphaId, toDelete);
        for (Record record : recordList) {
            if (record.getState() == Record.State.NEW || record.getState() == Record.State.DIRTY) {
                AlphaSetting setting = new AlphaSetting();
                setting.setAlpha(alpha);
                setting.setProperty(record.getKey());
                setting.setSerializedValue(record.getValue());
                setting.setValueClass(record.getValueType());
                SelectionManager.getDatabaseManager().getDb().getAlphaSettingDao().create(setting);
            }
        }
    }

    /**
     * Read-modify-write through getRecords and putRecords. The settings are reloaded from the
     * database on every call.
     */
    @Override
    public <X> void setValue(int alphaId, String key, X value) {
        Records records = getRecords(alphaId);
        records.put(key, value);
        putRecords(alphaId, records);
    }

    @Override
    public void deleteAlpha(int serialNo) {
        SelectionManager.getDatabaseManager().getDb().getAlphaDao().deleteById(serialNo);
    }

    /**
     * Returns null when no setting exists for the key. Otherwise the stored value is returned as
     * the caller's type parameter, with no type check here.
     */
    @Override
    public <X> X getValue(int alphaId, @NonNull String key) {
        AlphaSetting setting =
                SelectionManager.getDatabaseManager().getDb().getAlphaSettingDao()
                        .findSetting(alphaId, key);
        return setting == null ? null : setting.getValue();
    }

    @NonNull
    @Override
    public List<Alpha> getAllAlphas() {
        return SelectionManager.getDatabaseManager().getDb().getAlphaDao().queryForAll();
    }

    /**
     * Looks up the serial number and creates and saves a new Alpha only when none exists, so
     * repeated calls return the same stored device.
     */
    @NonNull
    @Override
    public Alpha getOrCreateAlpha(int serialNo) {
        Alpha sensor =
                SelectionManager.getDatabaseManager().getDb().getAlphaDao()
                        .findAlphaForSerialNo(serialNo);
        if (sensor == null) {
            sensor = new Alpha(serialNo);
            SelectionManager.getDatabaseManager().getDb().getAlphaDao().create(sensor);
        }
        return sensor;
    }

    @Nullable
    @Override
    public Alpha findAlpha(int serialNo) {
        return SelectionManager.getDatabaseManager().getDb().getAlphaDao()
                .findAlphaForSerialNo(serialNo);
    }

    /**
     * Unlike getOrCreateAlpha, this only builds the object and saves nothing.
     */
    @NonNull
    @Override
    public Alpha newAlpha(int serialNo) {
        return new Alpha(serialNo);
    }

    @Override
    public void updateAlpha(@NonNull LoggerDevice device) {
        SelectionManager.getDatabaseManager().getDb().getAlphaDao().update((Alpha) device);
    }
}
