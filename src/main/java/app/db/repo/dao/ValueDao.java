/*
 * Device store for loggers, typed as NodeDevice, plus key-value entries read as an Entity and
 * written as an int.
 */
package app.db.repo.dao;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.sensor.deployment.device.Device;
import app.sensor.deployment.device.node.NodeDevice;
import java.util.List;

public interface ValueDao<DT, TI> extends CrudDao<app.sensor.deployment.device.node.NodeDevice<DT, TI>, DT> {

    /**
     * Accepts any Device<?>, wider than the NodeDevice type returned by the reads.
     */
    void saveLogger(Device<?> device);

    void deleteLogger(int id);

    @NonNull
    List<? extends NodeDevice<DT, TI>> getAllLoggers();

    /**
     * Non-null, unlike findLogger, which returns null for an unknown serial number.
     */
    @NonNull
    NodeDevice<DT, TI> getOrCreateLogger(int serialNo);

    @Nullable
    NodeDevice<DT, TI> findLogger(int serialNo);

    /** A new logger that is not saved yet. */
    @NonNull
    NodeDevice<DT, TI> newLogger(int serialNo);

    void updateLogger(@NonNull NodeDevice<DT, TI> device);

    /**
     * Non-null Entity for a key; setValue stores an int under a key.
     */
    @NonNull
    app.sensor.deployment.device.Entity findValue(final String key);

    void setValue(final String key, final int value);
}
