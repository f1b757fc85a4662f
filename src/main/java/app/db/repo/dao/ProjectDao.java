/*
 * Device store for alphas, typed as LoggerDevice, with per-id Records and single key-value reads
 * and writes. Through CrudDao its device type must be a Device with the same DT.
 */
package app.db.repo.dao;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.model.store.Records;
import app.sensor.deployment.device.Device;
import app.sensor.deployment.device.logger.LoggerDevice;
import java.util.List;

public interface ProjectDao<DT> extends CrudDao<LoggerDevice<DT>, DT> {

    /**
     * Accepts any Device<?>, wider than the LoggerDevice<DT> type returned by the reads.
     */
    void saveAlpha(Device<?> device);

    void deleteAlpha(int id);

    @NonNull
    List<? extends LoggerDevice<DT>> getAllAlphas();

    /**
     * Non-null, unlike findAlpha, which returns null for an unknown serial number.
     */
    @NonNull
    LoggerDevice<DT> getOrCreateAlpha(int serialNo);

    @Nullable
    LoggerDevice<DT> findAlpha(int serialNo);

    /** A new alpha that is not saved yet. */
    @NonNull
    LoggerDevice<DT> newAlpha(int serialNo);

    void updateAlpha(@NonNull LoggerDevice<DT> device);

    /**
     * Works with Records from app.model.store; putRecords writes a set back for the same id.
     */
    Records getRecords(final int id);

    void putRecords(int id, @NonNull final Records records);

    <X> void setValue(int id, String key, X value);

    <X> X getValue(int id, @NonNull String key);
}
