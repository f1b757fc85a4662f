/*
 * Read-only area record with position, comment, creation time and work status; EventDao returns
 * lists of these.
 */
package app.model.note;

import app.event.WorkStatus;
import app.geo.model.GeoCoord;
import app.operating.AreaRecord;
import app.sensor.deployment.Area2;

import java.util.Date;

public interface Note extends AreaRecord {

    Area2 getArea();

    GeoCoord getCoord();

    String getComment();

    Date getCreated();

    WorkStatus getStatus();

}
