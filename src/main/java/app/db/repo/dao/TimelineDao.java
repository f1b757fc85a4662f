/*
 * Measurement store for signal timelines that also manages series entries and their blocks.
 * ModelDao's bound requires measurement.signal.Measurement2 to be a subtype of the deployment
 * Measurement2 type imported there. Entries are added, found by id, given block lists, removed,
 * and blob data is written per item.
 */
package app.db.repo.dao;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import measurement.signal.Measurement2;
import measurement.signal.MeasurementFields;
import measurement.signal.SignalBlock;
import measurement.signal.SignalMeasurement;

import java.util.Date;
import java.util.List;

public interface TimelineDao<DA, DT, TI> extends ModelDao<Measurement2<DT, TI>, DA, DT> {

    MeasurementFields<DT> getTimeline();

    /**
     * The buffer may be null.
     */
    void writeBlob(Measurement2<DT, TI> item, @Nullable byte[] buffer);

    void setRange(Date startDate, Date finalDate, int startOffset, int endOffset);

    /**
     * Takes a non-null series and returns a SignalBlock.
     */
    SignalBlock<DT> addEntry(@NonNull SignalMeasurement<DT> series);

    @Nullable
    SignalMeasurement<DT> findSeries(@NonNull Integer timelineId);

    /**
     * The block list may be null.
     */
    void setItems(SignalMeasurement<DT> series, @Nullable List<SignalBlock<DT>> blocks);

    SignalMeasurement<DT> getHead();

    void removeEntry(Measurement2<?, ?> block);

}
