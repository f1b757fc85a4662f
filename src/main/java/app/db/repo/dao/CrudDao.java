package app.db.repo.dao;

import app.sensor.deployment.device.Device;

/**
 * Basic device store; D is bound to a Device with the same DT.
 */
public interface CrudDao<D extends Device<DT>, DT> {

    // The three device stores name their operations after their device (ProjectDao: alphas,
    // ValueDao: loggers, StreamDao: repeaters).
}
