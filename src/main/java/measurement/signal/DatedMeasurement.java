/*
 * Extends AreaRecord with an end date that is never null, held as a java.util.Date.
 */
package measurement.signal;

import androidx.annotation.NonNull;

import app.operating.AreaRecord;

import java.util.Date;

public interface DatedMeasurement extends AreaRecord {
    @NonNull Date getEndDate();
}
