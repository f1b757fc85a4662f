/*
 * Device store for repeaters, typed as VersionedMeasurement. CrudDao's bound means
 * VersionedMeasurement<DT, TI> must be a Device<DT> for this to compile. Reads come as all
 * repeaters, by serial number, or get-or-create.
 */
package app.db.repo.dao;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.sensor.deployment.device.Device;
import measurement.repeater.VersionedMeasurement;
import java.util.List;

public interface StreamDao<DT, TI> extends CrudDao<VersionedMeasurement<DT, TI>, DT> {

    /** A new repeater that is not saved yet. */
    @NonNull
    VersionedMeasurement<DT, TI> createRepeater(int serialNo);

    /**
     * Takes a non-null repeater.
     */
    void updateRepeater(@NonNull VersionedMeasurement<DT, TI> repeater);

    /**
     * Non-null, unlike findRepeaterBySerialNo.
     */
    @NonNull
    VersionedMeasurement<DT, TI> getOrCreateRepeater(int serialNo);

    void deleteRepeater(int id);

    /**
     * Accepts any Device<?>, wider than the repeater type.
     */
    void saveRepeater(Device<?> device);

    @NonNull
    List<? extends VersionedMeasurement<DT, TI>> getAllRepeaters();

    @Nullable
    VersionedMeasurement<DT, TI> findRepeaterBySerialNo(int serialNo);
}
