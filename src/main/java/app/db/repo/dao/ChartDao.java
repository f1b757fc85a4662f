/*
 * Narrows the generic measurement DAO to RssiHolder items and adds per-project counts keyed by
 * time, plus a save.
 */
package app.db.repo.dao;

import measurement.repeater.RssiHolder;

import java.util.Map;

public interface ChartDao<DA, DT> extends ModelDao<RssiHolder<DT>, DA, DT> {

    Map<DT, Integer> getCounts(int projectId);

    void saveMeasurement(final RssiHolder<DT> item);
}
