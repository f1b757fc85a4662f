/*
 * Fetches Event rows for a time slot, either by project or by area, by forwarding to the event
 * DAO.
 */
package app.data.repository;

import androidx.annotation.NonNull;

import app.selection.SelectionManager;
import app.db.repo.dao.EventDao;

import eu.alvavan.common.android.model.db.Event;

import java.util.Date;
import java.util.List;

public class EventRepository implements EventDao<Date> {

    /** @inheritDoc */
    @NonNull
    @Override
    public List<Event> getEventsBetween(int alphaId, Date startTime, Date endTime) {
        // alphaId is passed as the first argument of the event DAO's project time slot query.
        return SelectionManager.getDatabaseManager().getDb().getEventDao().findEventsForProjectInTimeSlot(alphaId, startTime, endTime);
    }

    /** @inheritDoc */
    @NonNull
    @Override
    public List<Event> getEventsInRange(int range, Date startTime, Date endTime) {
        // range is passed as the first argument of the event DAO's area time slot query.
        return SelectionManager.getDatabaseManager().getDb().getEventDao().findEventsForAreaInTimeSlot(range, startTime, endTime);
    }
}
