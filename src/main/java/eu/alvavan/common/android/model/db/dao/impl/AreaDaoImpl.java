/*
 * Area finders scoped by project, plus a static helper that returns the ids of a project's areas
 * as a query builder for use as a sub-query.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.Area;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

/**
 * DAO of {@link Area} rows with the finders its callers use.
 */
public class AreaDaoImpl extends RuntimeDaoSupport<Area> {

    public AreaDaoImpl(Dao<Area, Integer> dao) {
        super(dao);
    }

    public List<Area> findAreasForProject(int projectId) {
        return list("created", true, w -> w.eq("project_id", projectId));
    }

    public Area findAreaForProjectAndID(int projectId, int areaId) {
        // The project clause means that an area id from another project finds nothing.
        return first(null, true, w -> w.eq("project_id", projectId), w -> w.eq("id", areaId));
    }

    public Area findAreaForProjectAndName(int projectId, String name) {
        return first(null, true, w -> w.eq("project_id", projectId), w -> w.eq("name", name));
    }

    /** The ids of the areas of a project, as a sub-query. */
    static QueryBuilder<Area, Integer> areaIdsOfProject(ConnectionSource connectionSource, int projectId) throws SQLException {
        // DaoManager creates or reuses the DAO for Area from the connection source, and only id is
        // selected so the builder fits an IN clause; unlike the instance finders, this method
        // throws SQLException itself.
        QueryBuilder<Area, Integer> qb = com.j256.ormlite.dao.DaoManager.<Dao<Area, Integer>, Area>createDao(connectionSource, Area.class)
                .queryBuilder().selectColumns("id");
        qb.where().eq("project_id", projectId);
        return qb;
    }
}
