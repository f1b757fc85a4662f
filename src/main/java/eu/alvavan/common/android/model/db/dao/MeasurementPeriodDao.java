package eu.alvavan.common.android.model.db.dao;

import androidx.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.MeasurementPeriod;

import java.util.Date;
import java.util.List;

/**
 * DAO for MeasurementPeriod rows, keyed by Integer id.
 */
public interface MeasurementPeriodDao extends Dao<MeasurementPeriod, Integer>
{
    /**
     * Loads all periods in the database with the given project ID, ordered by {@code startDate} descending.
     *
     * @param projectId Id of the project, not null
     * @return All entities from the given project, may be empty but not null
     */
    List<MeasurementPeriod> findMeasurementPeriodsForProject( final int projectId );

    void deleteMeasurementPeriodsForArea( int areaId );

    /**
     * Annotated NonNull, so callers can iterate the result without a null check.
     */
    @NonNull
    List<MeasurementPeriod> findOverlappingPeriodsForArea( Date startTime, Date endTime, int areaId );

    /**
     * Matches on area id and an exact measurement start time.
     */
    MeasurementPeriod loadMeasurementPeriodForAreaAndMeasStartTime( int areaId, Date measStartTime );
}
