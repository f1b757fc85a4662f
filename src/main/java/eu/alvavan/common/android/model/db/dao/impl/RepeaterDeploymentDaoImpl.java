/*
 * Finds repeater deployments by repeater, serial number, area, project, day, date range or
 * assigned alpha deployment. Every finder is a single call to a helper inherited from
 * DeploymentDaoSupport (newest, newestFirst, count or byIds) fed with clauses. RuntimeDaoSupport
 * ANDs the clauses given together, so each added condition narrows the result. The constructor
 * gives the base class the column that points at the device and the device entity class.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.Repeater;
import eu.alvavan.common.android.model.db.RepeaterDeployment;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * DAO of {@link RepeaterDeployment} rows with the finders its callers use.
 */
public class RepeaterDeploymentDaoImpl extends DeploymentDaoSupport<RepeaterDeployment> {

    public RepeaterDeploymentDaoImpl(Dao<RepeaterDeployment, Integer> dao) {
        // repeater_id and Repeater.class are the device column and entity that the base class's
        // device, area, project and serial number clauses are built from.
        super(dao, "repeater_id", Repeater.class);
    }

    public RepeaterDeployment findCurrentRepeaterDeploymentForRepeater(int repeaterId) {
        // Yields one row, the one newest picks from this repeater's deployments that also pass
        // current().
        return newest(ofDevice(repeaterId), current());
    }

    public RepeaterDeployment findCurrentRepeaterDeploymentForAreaAndSerialNo(int areaId, int serialNo) {
        return newest(inArea(areaId), ofSerialNo(serialNo), current());
    }

    public RepeaterDeployment findCurrentRepeaterDeploymentForProjectAndSerialNo(int projectId, int serialNo) {
        return newest(inProject(projectId), ofSerialNo(serialNo), current());
    }

    public RepeaterDeployment findRepeaterDeploymentForProjectAndSerialNoAtExactDeployTime(int projectId, int serialNo, Date deployTime) {
        // An equality test on DEPLOY_TIME, so the Date must equal the stored value exactly; a time
        // within the same second but not identical finds nothing.
        return newest(inProject(projectId), ofSerialNo(serialNo), w -> w.eq(DEPLOY_TIME, deployTime));
    }

    public List<RepeaterDeployment> findRepeaterDeploymentsForSerialNoOverlappingWithDateRange(int serialNo, Date start, Date end) {
        // The overlap test comes from the base class's overlapping clause; all matching
        // deployments are returned, newest first.
        return newestFirst(ofSerialNo(serialNo), overlapping(start, end));
    }

    public List<RepeaterDeployment> findRepeaterDeploymentsForAreaAndDate(int areaId, Date date) {
        return newestFirst(inArea(areaId), onDay(date));
    }

    public List<RepeaterDeployment> findRepeaterDeploymentsForProjectAndDate(int projectId, Date date) {
        return newestFirst(inProject(projectId), onDay(date));
    }

    public List<RepeaterDeployment> findRepeaterDeploymentsForProject(int projectId) {
        return newestFirst(inProject(projectId));
    }

    public List<RepeaterDeployment> findCurrentRepeaterDeploymentsForArea(int areaId) {
        return newestFirst(inArea(areaId), current());
    }

    public List<RepeaterDeployment> findCurrentRepeaterDeploymentsForProject(int projectId) {
        return newestFirst(inProject(projectId), current());
    }

    public long findCurrentRepeaterDeploymentsCountForArea(int areaId) {
        // Counted in the database with a count query instead of loading the rows.
        return count(inArea(areaId), current());
    }

    public long findCurrentRepeaterDeploymentsCountForProject(int projectId) {
        return count(inProject(projectId), current());
    }

    public Map<Integer, RepeaterDeployment> findRepeaterDeploymentsForIds(Collection<Integer> ids) {
        return byIds(ids);
    }

    /** Current deployments that are assigned to an alpha deployment. */
    public List<RepeaterDeployment> findCurrentConnectedRepeaterDeploymentsForArea(int areaId) {
        // A non-null alphaDeployment_id marks a connected repeater; current deployments without
        // one are left out.
        return newestFirst(inArea(areaId), current(), w -> w.isNotNull("alphaDeployment_id"));
    }

    /** The deployments assigned to the given alpha deployment. */
    public List<RepeaterDeployment> findRepeaterDeploymentsForAlpha(int alphaDeploymentId) {
        // Only the alpha condition is given, so deployments from every area and project are
        // considered.
        return newestFirst(w -> w.eq("alphaDeployment_id", alphaDeploymentId));
    }
}
