/*
 * Records a note at a geographic position within an Area, together with its creation time, a
 * free-text comment and a WorkStatus. The full constructor routes every value through the setters,
 * so the coordinate is split into latitude and longitude columns. getCoord rebuilds a new GeoCoord
 * from those columns on each call. Deleting the area deletes its events.
 */
package eu.alvavan.common.android.model.db;

import app.geo.model.GeoCoord;
import app.sensor.deployment.Area2;
import app.model.note.Note;
import app.event.WorkStatus;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class Event implements Note {

    /**
     * No-argument constructor needed by ORMLite to instantiate loaded rows.
     */
    public Event() { }

    /**
     * Takes an Area directly, while setArea accepts any Area2 and casts it.
     */
    public Event(Area area, GeoCoord position, Date time, String message, WorkStatus status) {
        this.setArea(area);
        this.setCoord(position);
        this.setCreated(time);
        this.setComment(message);
        this.setStatus(status);
    }

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(canBeNull = false, columnDefinition = "integer references area(id) on delete cascade", foreign = true)
    private Area area;

    @DatabaseField(canBeNull = false)
    private double latitude;

    @DatabaseField(canBeNull = false)
    private double longitude;

    @DatabaseField(canBeNull = false, dataType = DataType.DATE_STRING)
    private Date createdTime;

    @DatabaseField
    private String comment;

    /**
     * canBeNull forbids a null status, and the column declares INVESTIGATION as its database
     * default.
     */
    @DatabaseField(canBeNull = false, defaultValue = "INVESTIGATION")
    private WorkStatus status;

    @Override
    public String getComment() {
        return comment;
    }

    /**
     * Each call returns a new object built from the two stored columns.
     */
    @Override
    public GeoCoord getCoord() {
        return new GeoCoord(this.latitude, this.longitude);
    }

    @Override
    public Date getCreated() {
        return createdTime;
    }

    @Override
    public Integer getId() {
        return id;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    @Override
    public WorkStatus getStatus() {
        return status;
    }

    /**
     * Casts to Area, so any other Area2 implementation throws ClassCastException.
     */
    public void setArea(Area2 area) {
        this.area = (Area) area;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Dereferences position, so a null coordinate throws NullPointerException; the full
     * constructor passes its position argument straight here.
     */
    public void setCoord(GeoCoord position) {
        setLatitude(position.getLat());
        setLongitude(position.getLon());
    }

    public void setCreated(Date createdTime) {
        this.createdTime = createdTime;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setStatus(WorkStatus status) {
        this.status = status;
    }

    @Override
    public Area getArea() {
        return this.area;
    }
}
