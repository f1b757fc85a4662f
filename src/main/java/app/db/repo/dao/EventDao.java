/*
 * Reads a project's notes between two Date bounds; both methods take the same arguments and always
 * return a list, never null.
 */
package app.db.repo.dao;

import androidx.annotation.NonNull;

import app.model.note.Note;

import java.util.Date;
import java.util.List;

public interface EventDao<DT> {

    @NonNull
    List<? extends Note> getEventsBetween(int projectId, Date from, Date thru);

    /**
     * Names its upper bound until where getEventsBetween names it thru.
     */
    @NonNull
    List<? extends Note> getEventsInRange(int projectId, Date from, Date until);

}
