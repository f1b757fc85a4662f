/*
 * Event finders over a creation-time slot, scoped to an area directly or to a project through a
 * sub-query of its area ids.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.Event;
import eu.alvavan.common.android.model.db.Area;

import java.util.Date;
import java.util.List;

/**
 * DAO of {@link Event} rows with the finders its callers use.
 */
public class EventDaoImpl extends RuntimeDaoSupport<Event> {

    public EventDaoImpl(Dao<Event, Integer> dao) {
        super(dao);
    }

    public List<Event> findEventsForAreaInTimeSlot(int areaId, Date from, Date until) {
        // Oldest first by createdTime.
        return list("createdTime", true, w -> w.eq("area_id", areaId), slot(from, until));
    }

    public List<Event> findEventsForProjectInTimeSlot(int projectId, Date from, Date until) {
        return list("createdTime", true, w -> w.in("area_id", idsWhere(Area.class, "project_id", projectId)), slot(from, until));
    }

    private Clause<Event> slot(Date from, Date until) {
        // Half-open: events at exactly until belong to the following slot.
        return w -> w.and(w.ge("createdTime", from), w.lt("createdTime", until));
    }
}
