/*
 * Implements StreamDao<Date, Date> for Repeater devices, identified either by database id or by
 * serial number. Every call fetches the repeater DAO from SelectionManager's database helper, so
 * the class keeps no state.
 */
package app.data.repository;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.db.repo.dao.StreamDao;
import app.selection.SelectionManager;
import app.sensor.deployment.device.Device;
import measurement.repeater.VersionedMeasurement;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import eu.alvavan.common.android.model.db.Repeater;

import java.util.Date;
import java.util.List;

public class RepeaterRepository implements StreamDao<Date, Date> {

    @Override
    @NonNull
    public Repeater createRepeater(int serial) {
        // Does not persist anything; getOrCreateRepeater is the method that also inserts.
        return new Repeater(serial);
    }

    @Override
    public void updateRepeater(@NonNull VersionedMeasurement obj) {
        SelectionManager.getDatabaseManager().getDb().getRepeaterDao().update((Repeater) obj);
    }

    @Override
    @NonNull
    public Repeater getOrCreateRepeater(int serial) {
        // Looks the serial up and inserts a new Repeater only when none exists. For example, if
        // serial 1042 is absent, the first call stores and returns it, and later calls return the
        // stored row.
        Repeater entry = SelectionManager.getDatabaseManager().getDb().getRepeaterDao().findRepeaterForSerialNo(serial);
        if (entry == null) {
            entry = new Repeater(serial);
            SelectionManager.getDatabaseManager().getDb().getRepeaterDao().create(entry);
        }
        return entry;
    }

    @Override
    public void deleteRepeater(int identifier) {
        SelectionManager.getDatabaseManager().getDb().getRepeaterDao().deleteById(identifier);
    }

    @Override
    public void saveRepeater(Device<?> device) {
        RuntimeExceptionDao<Repeater, Integer> dao = SelectionManager.getDatabaseManager().getDb().getRepeaterDao();
        Repeater existing = dao.queryForId(device.getId());
        if (existing != null) {
            dao.update((Repeater) device);
        } else {
            dao.create((Repeater) device);
        }
    }

    @Override
    @NonNull
    public List<Repeater> getAllRepeaters() {
        return SelectionManager.getDatabaseManager().getDb().getRepeaterDao().queryForAll();
    }

    @Override
    @Nullable
    public Repeater findRepeaterBySerialNo(int serial) {
        return SelectionManager.getDatabaseManager().getDb().getRepeaterDao().findRepeaterForSerialNo(serial);
    }

}
