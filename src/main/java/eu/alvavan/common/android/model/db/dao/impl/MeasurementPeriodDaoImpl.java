/*
 * Runs measurement period queries and deletes keyed by area directly on ORMLite's query and delete
 * builders, not on RuntimeDaoSupport's clause helpers. Each method runs its builder inside sql,
 * which rethrows SQLException as RuntimeException, so callers of these methods see only unchecked
 * failures.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import eu.alvavan.common.android.model.db.MeasurementPeriod;
import eu.alvavan.common.android.model.db.dao.MeasurementPeriodDao;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * {@link MeasurementPeriodDao} on ORMLite's {@link BaseDaoImpl}: its own create, update and
 * delete throw {@link SQLException}, its finders an unchecked exception.
 */
public class MeasurementPeriodDaoImpl extends BaseDaoImpl<MeasurementPeriod, Integer> implements MeasurementPeriodDao {

    public MeasurementPeriodDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, MeasurementPeriod.class);
    }

    /**
     * Delegates to RuntimeDaoSupport.sql, because this class extends BaseDaoImpl and does not
     * inherit that helper.
     */
    private <R> R sql(RuntimeDaoSupport.SqlCall<R> call) {
        return RuntimeDaoSupport.sql(call);
    }

    @Override
    public List<MeasurementPeriod> findMeasurementPeriodsForProject(int projectId) {
        // Newest periods first, by descending startDate, limited to the area ids handed over for
        // the project.
        return sql(() -> queryBuilder().orderBy("startDate", false).where()
                .in("area_id", AreaDaoImpl.areaIdsOfProject(getConnectionSource(), projectId)).query());
    }

    @Override
    public void deleteMeasurementPeriodsForArea(int areaId) {
        sql(() -> {
            com.j256.ormlite.stmt.DeleteBuilder<MeasurementPeriod, Integer> db = deleteBuilder();
            db.where().eq("area_id", areaId);
            // The deleted row count is returned only to fit SqlCall and is then dropped.
            return db.delete();
        });
    }

    @Override
    public List<MeasurementPeriod> findOverlappingPeriodsForArea(Date startTime, Date endTime, int areaId) {
        // Inclusive overlap test: a period from 1 to 5 June overlaps a query from 5 to 8 June,
        // because 1 June <= 8 June and 5 June >= 5 June.
        return sql(() -> queryBuilder().where().eq("area_id", areaId)
                .and().le("startDate", endTime).and().ge("endDate", startTime).query());
    }

    @Override
    public MeasurementPeriod loadMeasurementPeriodForAreaAndMeasStartTime(int areaId, Date measStartTime) {
        // Exact match on startDate; null when the area has no period starting at that instant.
        return sql(() -> queryBuilder().where().eq("area_id", areaId)
                .and().eq("startDate", measStartTime).queryForFirst());
    }
}
