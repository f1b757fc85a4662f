/*
 * Join row linking one Event to one Measurement; both foreign keys are required and cascade on
 * delete, so removing either the event or the measurement also removes the link.
 */
package eu.alvavan.common.android.model.db;

import app.operating.AreaRecord;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class MeasurementEventEntry implements AreaRecord {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(canBeNull = false,
            columnDefinition = "integer references event(id) on delete cascade",
            foreign = true)
    private Event event;

    @DatabaseField(canBeNull = false,
            columnDefinition = "integer references measurement(id) on delete cascade",
            foreign = true)
    private Measurement measurement;

    /**
     * Package-private no-arg constructor for ORMLite to instantiate rows when reading.
     */
    MeasurementEventEntry() { }

    /**
     * Neither argument is checked here, but both columns are non-null, so null values fail on
     * insert.
     */
    public MeasurementEventEntry(Event event, Measurement measurement) {
        setMeasurement(measurement);
        setEvent(event);
    }

    public Event getEvent() {
        return event;
    }

    @Override
    public Integer getId() {
        return id;
    }

    public Measurement getMeasurement() {
        return measurement;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public void setMeasurement(Measurement measurement) {
        this.measurement = measurement;
    }
}
