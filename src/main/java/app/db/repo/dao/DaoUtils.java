/*
 * Static helper whose single method throws UnsupportedOperationException for any DAO it is given.
 */
package app.db.repo.dao;

import measurement.signal.MeasurementFields;

public final class DaoUtils {

    public static MeasurementFields getFields(final TimelineDao timelineDao) {
        throw new UnsupportedOperationException();
    }

}
