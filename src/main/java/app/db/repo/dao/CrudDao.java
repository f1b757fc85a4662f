package app.db.repo.dao;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.sensor.deployment.device.Device;

import java.util.List;

/**
 * Basic device store; D is bound to a Device with the same DT.
 */
public interface CrudDao<D extends Device<DT>, DT> {

    @Nullable
    D findDevice(final int id);

    void saveDevice(@NonNull final D device);

    /**
     * loadDevice and getDevice are annotated non-null, findDevice nullable.
     */
    @NonNull
    D loadDevice(final int localId);

    @NonNull
    D getDevice(int projectId);

    void deleteById(int projectId);

    /**
     * Accepts any Device, not just D.
     */
    void removeDevice(Device<?> GaugerDevice);

    @NonNull
    List<? extends D> getAll();

}
