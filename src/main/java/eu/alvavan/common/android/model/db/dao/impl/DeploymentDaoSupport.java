/*
 * Subclasses supply the column naming the device and the device's entity class. The clause
 * builders return lambdas over an ORMLite Where, and newest, newestFirst and count apply a chosen
 * set of them. The static id helpers build sub-queries that other DAOs use to filter their rows by
 * area or project.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import eu.alvavan.common.android.model.db.Area;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finders shared by the alpha, logger and repeater deployment tables: each row has an area, a
 * device and a deploy time; it is current while its collect time is null. Lists come newest first.
 */
abstract class DeploymentDaoSupport<T> extends RuntimeDaoSupport<T> {

    static final String DEPLOY_TIME = "deployTime";
    static final String COLLECT_TIME = "collectTime";
    static final String AREA = "area_id";

    /**
     * The deployment row's column that points at the device, such as logger_id; ofSerialNo and
     * ofDevice use it.
     */
    private final String deviceColumn;
    private final Class<?> deviceClass;

    DeploymentDaoSupport(Dao<T, Integer> dao, String deviceColumn, Class<?> deviceClass) {
        super(dao);
        this.deviceColumn = deviceColumn;
        this.deviceClass = deviceClass;
    }

    Clause<T> inArea(int areaId) {
        return w -> w.eq(AREA, areaId);
    }

    Clause<T> inProject(int projectId) {
        // Matches areas through a sub-query of the project's area ids rather than through a join.
        return w -> w.in(AREA, idsWhere(Area.class, "project_id", projectId));
    }

    Clause<T> ofSerialNo(int serialNo) {
        return w -> w.in(deviceColumn, idsWhere(deviceClass, "serialNo", serialNo));
    }

    Clause<T> ofDevice(int deviceId) {
        return w -> w.eq(deviceColumn, deviceId);
    }

    Clause<T> current() {
        return w -> w.isNull(COLLECT_TIME);
    }

    /** Deployed before the end of the given day and not collected before its start. */
    Clause<T> onDay(Date date) {
        return overlapping(dayStart(date), nextDayStart(date));
    }

    /** Deployed at or before the time and not collected by then. */
    Clause<T> at(Date time) {
        // A deployment collected exactly at the time no longer counts, while one deployed exactly
        // then does.
        return w -> w.and(w.le(DEPLOY_TIME, time), w.or(w.isNull(COLLECT_TIME), w.gt(COLLECT_TIME, time)));
    }

    /** Deployed before the range ends (an open end is now) and not collected before it starts. */
    Clause<T> overlapping(Date start, Date end) {
        // "Now" is taken when the clause is built, not when the query runs.
        Date until = end != null ? end : new Date();
        // Both bounds are inclusive, so a deployment collected exactly at start, or deployed
        // exactly at the end, still overlaps; for example, a 1-5 May span matches a range from 5
        // May to 10 May.
        return w -> w.and(w.le(DEPLOY_TIME, until), w.or(w.isNull(COLLECT_TIME), w.ge(COLLECT_TIME, start)));
    }

    List<T> newestFirst(Clause<T>... clauses) {
        return list(DEPLOY_TIME, false, clauses);
    }

    T newest(Clause<T>... clauses) {
        return first(DEPLOY_TIME, false, clauses);
    }

    Map<Integer, T> byIds(Collection<Integer> ids) {
        Map<Integer, T> result = new HashMap<>();
        for (T deployment : sql(() -> queryBuilder().where().in("id", ids).query())) {
            // Rows are keyed by their ORM id, so the map has one entry per distinct id found.
            result.put(extractId(deployment), deployment);
        }
        return result;
    }

    /** The ids of the deployments in an area. */
    static <D> QueryBuilder<D, Integer> idsInArea(RuntimeDaoSupport<?> dao, Class<D> clazz, int areaId) {
        return dao.idsWhere(clazz, AREA, areaId);
    }

    /** The ids of the deployments in a project. */
    static <D> QueryBuilder<D, Integer> idsInProject(RuntimeDaoSupport<?> dao, Class<D> clazz, int projectId) {
        return dao.idsWhereIn(clazz, AREA, dao.idsWhere(Area.class, "project_id", projectId));
    }
}
