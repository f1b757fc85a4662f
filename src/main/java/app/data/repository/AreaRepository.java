/*
 * Reads and writes Area rows. Each method gets the database through SelectionManager on every call
 * and forwards to the area DAO. The exception is createArea, which first loads the project from
 * the project DAO and then builds the area around it. No state is kept between calls.
 */
package app.data.repository;

import androidx.annotation.NonNull;

import app.selection.SelectionManager;
import app.sensor.deployment.Area2;
import app.db.repo.dao.SourceDao;

import eu.alvavan.common.android.model.db.Area;
import eu.alvavan.common.android.model.db.Project;

import java.util.List;

public class AreaRepository implements SourceDao {

    /** @inheritDoc */
    @Override
    public void deleteArea(int areaId) {
        // The int id is boxed to Integer, which is the id type the area DAO takes.
        SelectionManager.getDatabaseManager().getDb().getAreaDao().deleteById(
            Integer.valueOf(areaId));
    }

    /** @inheritDoc */
    @NonNull
    @Override
    public List<Area> findAreasForProject(int project) {
        return SelectionManager.getDatabaseManager().getDb().getAreaDao().findAreasForProject(project);
    }

    /** @inheritDoc */
    @Override
    public void updateArea(@NonNull Area2 theArea) {
        // The cast requires the Area2 passed in to be an Area instance, otherwise a
        // ClassCastException is thrown.
        SelectionManager.getDatabaseManager().getDb().getAreaDao().update((Area) theArea);
    }

    /** @inheritDoc */
    @NonNull
    @Override
    public Area createArea(int project, @NonNull String areaName) {
        // The project is loaded by id; queryForId returns null when no row has that id, and that
        // null is what the new Area is then built with.
        final Project dbProject = SelectionManager.getDatabaseManager().getDb().getProjectDao().queryForId(Integer.valueOf(project));
        final Area newArea = new Area(areaName, dbProject);
        SelectionManager.getDatabaseManager().getDb().getAreaDao().create(newArea);
        // Returns the same instance that was passed to create.
        return newArea;
    }

    /** @inheritDoc */
    @Override
    public Area findArea(int area) {
        return SelectionManager.getDatabaseManager().getDb().getAreaDao().queryForId(Integer.valueOf(area));
    }

    /** @inheritDoc */
    @Override
    public Area findAreaForProjectAndId(int project, int id) {
        return SelectionManager.getDatabaseManager().getDb().getAreaDao().findAreaForProjectAndID(project, id);
    }

    /** @inheritDoc */
    @Override
    public Area findAreaForProjectAndName(int project, @NonNull String name) {
        return SelectionManager.getDatabaseManager().getDb().getAreaDao().findAreaForProjectAndName(project, name);
    }
}
