/*
 * Narrows the generic measurement DAO to LoggerStatus items and adds per-project counts keyed by
 * time, plus a save.
 */
package app.db.repo.dao;

import app.sensor.deployment.device.logger.LoggerStatus;

import java.util.Map;

public interface MapDao<DA, DT> extends ModelDao<LoggerStatus<DT>, DA, DT> {

    Map<DT, Integer> getCounts(int projectId);

    void saveMeasurement(final LoggerStatus<DT> item);
}
