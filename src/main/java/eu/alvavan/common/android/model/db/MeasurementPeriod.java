/*
 * ORMLite entity for a time window of measurements belonging to an area, with start and end dates
 * stored as strings and an optional comment; the row is deleted together with its area. contains()
 * tests whether a date falls inside the window, counting both ends.
 */
package eu.alvavan.common.android.model.db;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.sensor.deployment.Area2;
import measurement.signal.DatedMeasurement;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class MeasurementPeriod implements DatedMeasurement {

    /* Generated id of the database entity */
    @DatabaseField(generatedId = true)
    private int id;

    /* Own area */
    @DatabaseField(canBeNull = false,
            columnDefinition = "integer references area(id) on delete cascade", foreign = true)
    private Area area;

    /* Start of measurement time period */
    @DatabaseField(canBeNull = false, dataType = DataType.DATE_STRING)
    private Date startDate;

    /* End of measurement time period */
    @DatabaseField(canBeNull = false, dataType = DataType.DATE_STRING)
    private Date endDate;

    @DatabaseField
    private String comment;

    public MeasurementPeriod() {
    }

    /**
     * Inclusive on both bounds, with millisecond-exact equality; both dates must be set or this
     * throws NullPointerException. E.g. start 10:00, end 12:00: 11:00 and 12:00 are inside, 12:01
     * is not.
     */
    public boolean contains(Date date) {
        return (startDate.before(date) && endDate.after(date)) || startDate.equals(date) || endDate.equals(date);
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setArea(Area2 area) {
        // The argument must be an Area instance or the cast throws ClassCastException.
        this.area = (Area) area;
    }

    @NonNull
    public Area2 getArea() {
        return area;
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    @Override
    @NonNull
    public Date getEndDate() {
        return endDate;
    }

    @NonNull
    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public String toString() {
        // Needs a non-null area, or building the string throws NullPointerException.
        return "Meas. Period Area " + area.getId() + " start: " + startDate + " end: " + endDate + " :" + comment;
    }
}
