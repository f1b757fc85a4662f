/*
 * Finds the pipe layers of a project, either as a list sorted by name or as one layer by its exact
 * name.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.PipeLayer;

import java.util.List;

/**
 * DAO of {@link PipeLayer} rows with the finders its callers use.
 */
public class PipeLayerDaoImpl extends RuntimeDaoSupport<PipeLayer> {

    public PipeLayerDaoImpl(Dao<PipeLayer, Integer> dao) {
        super(dao);
    }

    public List<PipeLayer> findPipeLayersForProject(int projectId) {
        // Sorted by ascending name; an empty list for a project without layers.
        return list("name", true, w -> w.eq("project_id", projectId));
    }

    public PipeLayer findPipeLayerForProjectAndName(int projectId, String name) {
        // Both conditions are ANDed; the result is null when no layer has that name, and the first
        // row when names repeat.
        return first(null, true, w -> w.eq("project_id", projectId), w -> w.eq("name", name));
    }
}
