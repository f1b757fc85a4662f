package app.db.repo.dao;

import app.sensor.deployment.device.logger.LoggerDeployment2;

public interface LinkDao<DD extends LoggerDeployment2<DT>, DA, DT> extends EntityDao<DD, DA, DT> {

    /**
     * Replaces one logger deployment with another that has the same DT type.
     */
    void replaceItem(final LoggerDeployment2<DT> oldLoggerLink, final LoggerDeployment2<DT> newLoggerLinq);

}
