/*
 * Alpha-specific names over DeploymentDaoSupport: each finder combines its area, project, serial,
 * current and time clauses. Single results take the newest deploy time, and lists come newest
 * first.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.Alpha;
import eu.alvavan.common.android.model.db.AlphaDeployment;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * DAO of {@link AlphaDeployment} rows with the finders its callers use.
 */
public class AlphaDeploymentDaoImpl extends DeploymentDaoSupport<AlphaDeployment> {

    public AlphaDeploymentDaoImpl(Dao<AlphaDeployment, Integer> dao) {
        // alpha_id is the deployment's device column, and Alpha.class is the table that ofSerialNo
        // searches for serial numbers.
        super(dao, "alpha_id", Alpha.class);
    }

    public AlphaDeployment findCurrentAlphaDeploymentForAlpha(int alphaId) {
        // Taking the newest keeps the result defined even if more than one open deployment exists
        // for the device.
        return newest(ofDevice(alphaId), current());
    }

    public AlphaDeployment findCurrentAlphaDeploymentForAreaAndSerialNo(int areaId, int serialNo) {
        return newest(inArea(areaId), ofSerialNo(serialNo), current());
    }

    public AlphaDeployment findCurrentAlphaDeploymentForProjectAndSerialNo(int projectId, int serialNo) {
        return newest(inProject(projectId), ofSerialNo(serialNo), current());
    }

    public AlphaDeployment findAlphaDeploymentForProjectAndSerialNoAtExactDeployTime(int projectId, int serialNo, Date deployTime) {
        // Equality on deployTime, so a time that differs by one millisecond from the stored value
        // finds nothing.
        return newest(inProject(projectId), ofSerialNo(serialNo), w -> w.eq(DEPLOY_TIME, deployTime));
    }

    public List<AlphaDeployment> findAlphaDeploymentsForSerialNoOverlappingWithDateRange(int serialNo, Date start, Date end) {
        // overlapping treats a null end as now.
        return newestFirst(ofSerialNo(serialNo), overlapping(start, end));
    }

    public List<AlphaDeployment> findAlphaDeploymentsForAreaAndDate(int areaId, Date date) {
        // Matches every deployment whose deployed span touches the day, not only those deployed on
        // it.
        return newestFirst(inArea(areaId), onDay(date));
    }

    public List<AlphaDeployment> findAlphaDeploymentsForProjectAndDate(int projectId, Date date) {
        return newestFirst(inProject(projectId), onDay(date));
    }

    public List<AlphaDeployment> findAlphaDeploymentsForProject(int projectId) {
        return newestFirst(inProject(projectId));
    }

    public List<AlphaDeployment> findCurrentAlphaDeploymentsForArea(int areaId) {
        return newestFirst(inArea(areaId), current());
    }

    public List<AlphaDeployment> findCurrentAlphaDeploymentsForProject(int projectId) {
        return newestFirst(inProject(projectId), current());
    }

    public long findCurrentAlphaDeploymentsCountForArea(int areaId) {
        return count(inArea(areaId), current());
    }

    public long findCurrentAlphaDeploymentsCountForProject(int projectId) {
        return count(inProject(projectId), current());
    }

    public Map<Integer, AlphaDeployment> findAlphaDeploymentsForIds(Collection<Integer> ids) {
        // Ids with no row are absent from the map rather than mapped to null.
        return byIds(ids);
    }
}
