package app.db.repo.dao;

import measurement.repeater.VersionedMeasurement;

/**
 * Adds nothing to CrudDao beyond fixing the device type to VersionedMeasurement.
 */
public interface StreamDao<DT, TI> extends CrudDao<VersionedMeasurement<DT, TI>, DT> {

}
