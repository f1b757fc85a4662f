/*
 * Lists all pipe nodes of a project in no set order.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.PipeNode;

import java.util.List;

/**
 * DAO of {@link PipeNode} rows with the finders its callers use.
 */
public class PipeNodeDaoImpl extends RuntimeDaoSupport<PipeNode> {

    public PipeNodeDaoImpl(Dao<PipeNode, Integer> dao) {
        super(dao);
    }

    public List<PipeNode> findPipeNodesForProject(int projectId) {
        // No order column is given, so rows come back in whatever order the database returns them.
        return list(null, true, w -> w.eq("project_id", projectId));
    }
}
