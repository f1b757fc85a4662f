/*
 * Finds a project by its name or by its zsNetId value.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.Project;

/**
 * DAO of {@link Project} rows with the finders its callers use.
 */
public class ProjectDaoImpl extends RuntimeDaoSupport<Project> {

    public ProjectDaoImpl(Dao<Project, Integer> dao) {
        super(dao);
    }

    public Project findProjectForName(String name) {
        // Returns the first match or null; no order is set, so if names repeat the row returned is
        // whichever the database yields.
        return first(null, true, w -> w.eq("name", name));
    }

    public Project findProjectForZSNetId(int zsNetId) {
        return first(null, true, w -> w.eq("zsNetId", zsNetId));
    }
}
