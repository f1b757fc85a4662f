package app.db.repo.dao;

import androidx.annotation.NonNull;

import app.model.store.Records;
import app.sensor.deployment.device.logger.LoggerDevice;

public interface ProjectDao<DT> extends CrudDao<LoggerDevice<DT>, DT> {

    /**
     * Settings for one id as Records, with each entry carrying its change state.
     */
    Records getRecords(final int id);

    void putRecords(int id, @NonNull final Records records);

    <X> void setValue(int id, String key, X value);

    <X> X getValue(int id, @NonNull String key);

}
