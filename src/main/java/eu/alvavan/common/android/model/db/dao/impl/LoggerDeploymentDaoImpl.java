/*
 * Logger deployment finders on DeploymentDaoSupport, with extra lookups by time, by the alpha or
 * repeater deployment a logger is assigned to, and by pipe node. Single results take the newest
 * deploy time among the matches, and lists come newest first. findLoggerDeploymentsPerPipeNode
 * regroups current deployments into a map from node to deployment ids.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.Logger;
import eu.alvavan.common.android.model.db.LoggerDeployment;
import java.util.ArrayList;
import java.util.HashMap;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * DAO of {@link LoggerDeployment} rows with the finders its callers use.
 */
public class LoggerDeploymentDaoImpl extends DeploymentDaoSupport<LoggerDeployment> {

    public LoggerDeploymentDaoImpl(Dao<LoggerDeployment, Integer> dao) {
        // logger_id links the deployment to its Logger, whose serialNo column ofSerialNo searches.
        super(dao, "logger_id", Logger.class);
    }

    public LoggerDeployment findCurrentLoggerDeploymentForLogger(int loggerId) {
        return newest(ofDevice(loggerId), current());
    }

    public LoggerDeployment findCurrentLoggerDeploymentForAreaAndSerialNo(int areaId, int serialNo) {
        return newest(inArea(areaId), ofSerialNo(serialNo), current());
    }

    public LoggerDeployment findCurrentLoggerDeploymentForProjectAndSerialNo(int projectId, int serialNo) {
        // With several open deployments for the serial in the project, the most recently deployed
        // one wins.
        return newest(inProject(projectId), ofSerialNo(serialNo), current());
    }

    public LoggerDeployment findLoggerDeploymentForProjectAndSerialNoAtExactDeployTime(int projectId, int serialNo, Date deployTime) {
        // An exact match on deployTime; a time off by one millisecond finds nothing.
        return newest(inProject(projectId), ofSerialNo(serialNo), w -> w.eq(DEPLOY_TIME, deployTime));
    }

    public List<LoggerDeployment> findLoggerDeploymentsForSerialNoOverlappingWithDateRange(int serialNo, Date start, Date end) {
        // A null end means up to now.
        return newestFirst(ofSerialNo(serialNo), overlapping(start, end));
    }

    public List<LoggerDeployment> findLoggerDeploymentsForAreaAndDate(int areaId, Date date) {
        return newestFirst(inArea(areaId), onDay(date));
    }

    public List<LoggerDeployment> findLoggerDeploymentsForProjectAndDate(int projectId, Date date) {
        return newestFirst(inProject(projectId), onDay(date));
    }

    public List<LoggerDeployment> findLoggerDeploymentsForProject(int projectId) {
        return newestFirst(inProject(projectId));
    }

    public List<LoggerDeployment> findCurrentLoggerDeploymentsForArea(int areaId) {
        return newestFirst(inArea(areaId), current());
    }

    public List<LoggerDeployment> findCurrentLoggerDeploymentsForProject(int projectId) {
        return newestFirst(inProject(projectId), current());
    }

    public long findCurrentLoggerDeploymentsCountForArea(int areaId) {
        return count(inArea(areaId), current());
    }

    public long findCurrentLoggerDeploymentsCountForProject(int projectId) {
        return count(inProject(projectId), current());
    }

    public Map<Integer, LoggerDeployment> findLoggerDeploymentsForIds(Collection<Integer> ids) {
        return byIds(ids);
    }

    public LoggerDeployment findLatestLoggerDeploymentForProjectAndSerialNo(int projectId, int serialNo) {
        // There is no current() clause, so a collected deployment is returned if it is the newest.
        return newest(inProject(projectId), ofSerialNo(serialNo));
    }

    public LoggerDeployment findLoggerDeploymentForProjectAndSerialNoAtTime(int projectId, int serialNo, Date time) {
        // Across redeployments of the same serial, the newest one active at the time wins.
        return newest(inProject(projectId), ofSerialNo(serialNo), at(time));
    }

    public List<LoggerDeployment> findLoggerDeploymentsForAreaAndTime(int areaId, Date time) {
        return newestFirst(inArea(areaId), at(time));
    }

    public List<LoggerDeployment> findLoggerDeploymentsForProjectAndTime(int projectId, Date time) {
        return newestFirst(inProject(projectId), at(time));
    }

    /** The whole days from start to end, as the alpha and repeater day queries take them. */
    public List<LoggerDeployment> findLoggerDeploymentsForAreaInDateRange(int areaId, Date start, Date end) {
        // For example, a start of 3 May 14:00 and an end of 5 May 09:00 widen to 3 May 00:00 up to
        // 6 May 00:00, so anything on those days matches.
        return newestFirst(inArea(areaId), overlapping(dayStart(start), nextDayStart(end)));
    }

    /** The deployments assigned to the given alpha deployment. */
    public List<LoggerDeployment> findLoggerDeploymentsForAlpha(int alphaDeploymentId) {
        return newestFirst(w -> w.eq("alphadeployment_id", alphaDeploymentId));
    }

    /** The deployments assigned to the given repeater deployment. */
    public List<LoggerDeployment> findLoggerDeploymentsForRepeater(int repeaterDeploymentId) {
        return newestFirst(w -> w.eq("repeaterdeployment_id", repeaterDeploymentId));
    }

    /** The current deployments placed on the given pipe node. */
    public List<LoggerDeployment> findLoggerDeploymentsForPipeNode(int pipeNodeId) {
        // Only open deployments are listed, so a logger collected from the node drops out.
        return newestFirst(w -> w.eq("pipenode_id", pipeNodeId), current());
    }

    /** The ids of the current deployments of a project per pipe node id. */
    public Map<Integer, Collection<Integer>> findLoggerDeploymentsPerPipeNode(int projectId) {
        Map<Integer, Collection<Integer>> result = new HashMap<>();
        // The isNotNull clause makes getPipeNode() non-null in the loop; the ids for each node
        // keep the newest-first order, while the map itself has no key order.
        for (LoggerDeployment deployment : newestFirst(inProject(projectId), current(), w -> w.isNotNull("pipenode_id"))) {
            Integer nodeId = deployment.getPipeNode().getId();
            Collection<Integer> ids = result.get(nodeId);
            // The first deployment seen for a node creates that node's list.
            if (ids == null) {
                ids = new ArrayList<>();
                result.put(nodeId, ids);
            }
            ids.add(deployment.getId());
        }
        return result;
    }
}
