/*
 * Manages logger deployments in the local database. Most methods forward their arguments unchanged
 * to the logger deployment, logger or logger picture DAO, fetched afresh on each call through
 * SelectionManager, and return the DAO's result. The writing paths chain together:
 * collectLoggerDeployment closes a logger's current deployment and marks the logger COLLECTED.
 * deployLogger runs that collect first and then opens a new deployment. transferDeployment
 * collects one logger and deploys another in its place. Whenever a previous deployment exists, its
 * alpha and repeater links are moved to the new one.
 */
package app.data.repository;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.selection.SelectionManager;
import app.device.DeviceState;
import app.sensor.deployment.Area2;
import app.sensor.deployment.device.Deployment;
import app.sensor.deployment.device.Device;
import app.sensor.deployment.device.Picture;
import app.sensor.deployment.device.node.NodeDeployment;
import app.db.repo.dao.SeriesDao;
import app.geo.model.Coordinate;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import eu.alvavan.common.android.model.db.Area;
import eu.alvavan.common.android.model.db.Logger;
import eu.alvavan.common.android.model.db.LoggerDeployment;
import eu.alvavan.common.android.model.db.LoggerPicture;
import eu.alvavan.common.android.model.db.dao.impl.LoggerDeploymentDaoImpl;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;

import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Silences Android lint's suggestion to replace Integer-keyed maps, such as the one returned by
 * findLoggerDeploymentsForIds, with SparseArray.
 */
@SuppressLint("UseSparseArrays")
public class LoggerDeploymentRepository implements SeriesDao<NodeDeployment<Date, Date>, Date, Date, Date> {

    /**
     * Receives one info line per collect and per deploy, naming the logger serial number and the
     * area.
     */
    private final org.slf4j.Logger log = LoggerFactory.getLogger(LoggerDeploymentRepository.class);

    /** @inheritDoc */
    @NonNull
    @Override
    public Map<Integer, LoggerDeployment> findLoggerDeploymentsForIds(Collection<Integer> ids) {
        return SelectionManager.getDatabaseManager().getDb().getLoggerDeploymentDao().findLoggerDeploymentsForIds(ids);
    }

    /**
     * Closes the logger's current deployment at collectTime and returns it, or returns null
     * without writing anything when the logger has none. deployLogger and transferDeployment both
     * start with this call, so the returned row still carries the alpha and repeater links they
     * move.
     */
    public LoggerDeployment collectLoggerDeployment(int loggerId, Date collectTime) {
        final DatabaseHelper db = SelectionManager.getDatabaseManager().getDb();
        final LoggerDeploymentDaoImpl loggerDeploymentDao = db.getLoggerDeploymentDao();
        LoggerDeployment lastDeployment = loggerDeploymentDao.findCurrentLoggerDeploymentForLogger(loggerId);
        if (lastDeployment != null) {
            // The deployment and its area are reloaded from the database first, so the area name
            // in the log line is available and the deployment is current before it is changed.
            loggerDeploymentDao.refresh(lastDeployment);
            db.getAreaDao().refresh(lastDeployment.getArea());
            log.info("Logger " + lastDeployment.getDevice().getSerialNo() +
                    " collected from " + lastDeployment.getArea().getName());
            // Only the collect time changes on the deployment; its area, device and links stay as
            // they are.
            lastDeployment.setCollectTime(collectTime);
            SelectionManager.getDatabaseManager().getDb().getLoggerDeploymentDao().update(lastDeployment);
            Logger lastDeployedLogger = lastDeployment.getDevice();
            // The logger is refreshed before its state is set, so the following update writes its
            // stored fields back together with the new COLLECTED state.
            SelectionManager.getDatabaseManager().getDb().getLoggerDao().refresh(lastDeployedLogger);
            lastDeployedLogger.setDeviceState(DeviceState.COLLECTED);
            SelectionManager.getDatabaseManager().getDb().getLoggerDao().update(lastDeployedLogger);
            return lastDeployment;
        }
        return null;
    }

    /** @inheritDoc */
    @NonNull
    @Override
    public LoggerDeployment deployLogger(int loggerId, int areaId, Coordinate coord, Date lastActivity) {
        // Any current deployment of this logger is collected first, using lastActivity as its
        // collect time; lastDeployment is null when there was none.
        LoggerDeployment lastDeployment = collectLoggerDeployment(loggerId, lastActivity);
        // The logger is read after the collect, so this is the row just written as COLLECTED; it
        // is switched to DEPLOYED below.
        Logger loggerToDeploy = SelectionManager.getDatabaseManager().getDb().getLoggerDao().queryForId(
                Integer.valueOf(loggerId));
        Area area = SelectionManager.getDatabaseManager().getDb().getAreaDao().queryForId(
                Integer.valueOf(areaId));
        // The new deployment starts at lastActivity, the same instant used as the old deployment's
        // collect time, so the old collect time equals the new deploy time.
        LoggerDeployment result = new LoggerDeployment(area, loggerToDeploy, coord, lastActivity);
        SelectionManager.getDatabaseManager().getDb().getLoggerDeploymentDao().create(result);
        loggerToDeploy.setDeviceState(DeviceState.DEPLOYED);
        SelectionManager.getDatabaseManager().getDb().getLoggerDao().update(loggerToDeploy);
        // lastActivity must be non-null, since it is logged with toString().
        log.info("Logger " + result.getDevice().getSerialNo() +
                " deployed in " + result.getArea().getName() + " at " + lastActivity.toString());
        // Example: logger 7 is deployed in area 3 with alpha link A, then deployLogger(7, 5, c, t)
        // is called. The area 3 deployment gets collect time t and loses A, and a new area 5
        // deployment starts at t holding A.
        if (lastDeployment != null) {
            result.setAlphaDeployment(lastDeployment.getAlphaDeployment());
            result.setRepeaterDeployment(lastDeployment.getRepeaterDeployment());
            SelectionManager.getDatabaseManager().getDb().getLoggerDeploymentDao().update(result);
            // The links are cleared on the old row after the new row is saved, so each link ends
            // up held by the new deployment and no longer by the old one.
            lastDeployment.setAlphaDeployment(null);
            lastDeployment.setRepeaterDeployment(null);
            SelectionManager.getDatabaseManager().getDb().getLoggerDeploymentDao().update(lastDeployment);
        }
        return result;
    }

    /** @inheritDoc */
    @Override
    public LoggerDeployment findCurrentDeploymentForAreaAndSerialNo(int area, int serialNo) {
        return SelectionManager.getDatabaseManager().getDb().getLoggerDeploymentDao().findCurrentLoggerDeploymentForAreaAndSerialNo(area, serialNo);
    }

    /** @inheritDoc */
    @Override
    public LoggerDeployment findCurrentDeploymentForProjectAndSerialNo(int projectId, int loggerSerialNo) {
        return SelectionManager.getDatabaseManager().getDb().getLoggerDeploymentDao().findCurrentLoggerDeploymentForProjectAndSerialNo(projectId, loggerSerialNo);
    }

    /** @inheritDoc */
    @Override
    public LoggerDeployment getDeployment(int deploymentId) {
        return SelectionManager.getDatabaseManager().getDb().getLoggerDeploymentDao().queryForId(deploymentId);
    }

    /** @inheritDoc */
    @Nullable
    @Override
    public NodeDeployment<Date, Date> findDeploymentForProjectAndSerialNoAtExactDeployTime(int projectId, int serialNo, Date deployTime) {
        return SelectionManager.getDatabaseManager().getDb().getLoggerDeploymentDao().findLoggerDeploymentForProjectAndSerialNoAtExactDeployTime(projectId, serialNo, deployTime);
    }

    /** @inheritDoc */
    @NonNull
    @Override
    public List<LoggerDeployment> findDeploymentsForAreaAndDate(int area, Date date) {
        return SelectionManager.getDatabaseManager().getDb().getLoggerDeploymentDao().findLoggerDeploymentsForAreaAndDate(area, date);
    }

    /** @inheritDoc */
    @NonNull
    @Override
    public List<LoggerDeployment> findDeploymentsForProjectAndDate(int id, Date date) {
        return SelectionManager.getDatabaseManager().getDb().getLoggerDeploymentDao().findLoggerDeploymentsForProjectAndDate(id, date);
    }

    /** @inheritDoc */
    @NonNull
    @Override
    public List<? extends NodeDeployment<Date, Date>> findDeploymentsForSerialNoOverlappingDateRange(int serialNo, Date from, Date to) {
        return SelectionManager.getDatabaseManager().getDb().getLoggerDeploymentDao().findLoggerDeploymentsForSerialNoOverlappingWithDateRange(serialNo, from, to);
    }

    /** @inheritDoc */
    @Override
    public LoggerDeployment findLatestDeploymentForProjectAndSerialNo(int projectId, int loggerSerialNo) {
        return SelectionManager.getDatabaseManager().getDb().getLoggerDeploymentDao().findLatestLoggerDeploymentForProjectAndSerialNo(projectId, loggerSerialNo);
    }

    /** @inheritDoc */
    @Override
    public LoggerDeployment findDeploymentForProjectAndSerialNoAtTime(int projectId, int loggerSerialNo, Date deployTime) {
        return SelectionManager.getDatabaseManager().getDb().getLoggerDeploymentDao().findLoggerDeploymentForProjectAndSerialNoAtTime(projectId, loggerSerialNo, deployTime);
    }

    /** @inheritDoc */
    @NonNull
    @Override
    public List<LoggerDeployment> findDeploymentsForAreaInDateRange(int areaId, @NonNull Date start, @NonNull Date end) {
        return SelectionManager.getDatabaseManager().getDb().getLoggerDeploymentDao().findLoggerDeploymentsForAreaInDateRange(areaId, start, end);
    }

    /** @inheritDoc */
    @NonNull
    @Override
    public LoggerDeployment createDeployment(@NonNull Area2 area, @NonNull Device<Date> logger, Coordinate coord, Date deployTime) {
        // Builds an unsaved deployment; nothing is written until saveDeployment. The casts require
        // the Area2 to be an Area and the Device to be a Logger, otherwise a ClassCastException is
        // thrown.
        return new LoggerDeployment((Area) area, (Logger) logger, coord, deployTime);
    }

    /** @inheritDoc */
    @Override
    public LoggerPicture newPicture() {
        // Returns a new, unsaved picture for savePicture to persist.
        return new LoggerPicture();
    }

    /** @inheritDoc */
    @Nullable
    @Override
    public LoggerDeployment transferDeployment(int original, int transferTo, Date transferTime) {
        // Closes the original logger's current deployment at transferTime; if it has none, the
        // method returns null and writes nothing.
        final LoggerDeployment lastDeployment = collectLoggerDeployment(original, transferTime);
        if (null != lastDeployment) {
            // Reloads the collected row so its area, coordinate and links are read from the
            // database before they are reused.
            SelectionManager.getDatabaseManager().getDb().getLoggerDeploymentDao().refresh(lastDeployment);
            final Logger loggerToTransferTo = SelectionManager.getDatabaseManager().getDb().getLoggerDao().queryForId(
                    Integer.valueOf(transferTo));
            final int originalTransferToId =  loggerToTransferTo.getId();
            // Deploys the target logger in the same area, at the same coordinate, starting at
            // transferTime, which is also the original's collect time. Inside deployLogger, any
            // current deployment of the target itself is collected too, and its links may be
            // copied onto newDeployment.
            final LoggerDeployment newDeployment = deployLogger(originalTransferToId, lastDeployment.getArea().getId(), lastDeployment.getCoord(), transferTime);
            // These links overwrite any that deployLogger copied, so the alpha and repeater links
            // follow the original logger's deployment. Example: logger 1 in area 4 with repeater R
            // is transferred to logger 2 at t. Logger 1's deployment is collected at t without R,
            // and logger 2 is deployed in area 4 at t with R.
            newDeployment.setAlphaDeployment(lastDeployment.getAlphaDeployment());
            newDeployment.setRepeaterDeployment(lastDeployment.getRepeaterDeployment());
            SelectionManager.getDatabaseManager().getDb().getLoggerDeploymentDao().update(newDeployment);
            lastDeployment.setAlphaDeployment(null);
            lastDeployment.setRepeaterDeployment(null);
            SelectionManager.getDatabaseManager().getDb().getLoggerDeploymentDao().update(lastDeployment);
            return newDeployment;
        } else {
            return null;
        }
    }

    /** @inheritDoc */
    @Nullable
    @Override
    public List<LoggerDeployment> findDeploymentsForAlpha(int alphaId) {
        return SelectionManager.getDatabaseManager().getDb().getLoggerDeploymentDao().findLoggerDeploymentsForAlpha(alphaId);
    }

    /** @inheritDoc */
    @NonNull
    @Override
    public List<LoggerDeployment> findDeploymentsForProjectAndTime(int id, Date time) {
        return SelectionManager.getDatabaseManager().getDb().getLoggerDeploymentDao().findLoggerDeploymentsForProjectAndTime(id, time);
    }

    /** @inheritDoc */
    @NonNull
    @Override
    public Integer countCurrentDeploymentsForProject(int id) {
        // The DAO count is cast to int and boxed to Integer for the interface's return type.
        return (int) SelectionManager.getDatabaseManager().getDb().getLoggerDeploymentDao().findCurrentLoggerDeploymentsCountForProject(id);
    }

    /** @inheritDoc */
    @Nullable
    @Override
    public Picture findPictureForDeployment(int deployment, int transitive) {
        return SelectionManager.getDatabaseManager().getDb().getLoggerPictureDao().findLoggerPictureForDeployment(transitive);
    }

    /** @inheritDoc */
    @NonNull
    @Override
    public List<LoggerDeployment> findDeploymentsForAreaAndTime(int areaId, Date time) {
        return SelectionManager.getDatabaseManager().getDb().getLoggerDeploymentDao().findLoggerDeploymentsForAreaAndTime(areaId, time);
    }

    /** @inheritDoc */
    @Override
    public void savePicture(Picture picture) {
        final RuntimeExceptionDao<LoggerPicture, Integer> loggerPictureDao = SelectionManager.getDatabaseManager().getDb().getLoggerPictureDao();
        // Works as an upsert by id: the picture is updated when a row with its id exists and
        // created otherwise. The casts require a LoggerPicture.
        if (null != loggerPictureDao.queryForId(picture.getId())) {
            loggerPictureDao.update((LoggerPicture) picture);
        } else {
            loggerPictureDao.create((LoggerPicture) picture);
        }
    }

    /** @inheritDoc */
    @NonNull
    @Override
    public List<LoggerDeployment> findCurrentDeploymentsForArea(int id) {
        return SelectionManager.getDatabaseManager().getDb().getLoggerDeploymentDao().findCurrentLoggerDeploymentsForArea(id);
    }

    /** @inheritDoc */
    @Override
    public Integer findSerialNoForDeployment(int deployment) {
        // The single deployment id is wrapped in a one-element list because the logger DAO looks
        // up serial numbers for a batch of deployment ids.
        final List<Integer> ids = new ArrayList<>(1);
        ids.add(deployment);
        final List<Integer> loggers = SelectionManager.getDatabaseManager().getDb().getLoggerDao().findLoggerSerialNosForDeploymentIds(ids);
        // A null or empty DAO result yields null; otherwise the first serial number in the list is
        // returned.
        if (loggers == null || loggers.size() <= 0) {
            return null;
        }
        return loggers.get(0);
    }

    /** @inheritDoc */
    @Override
    public void saveDeployment(Deployment<?, Date> deployment) {
        final RuntimeExceptionDao<LoggerDeployment, Integer> loggerDeploymentDao = SelectionManager.getDatabaseManager().getDb().getLoggerDeploymentDao();
        // Uses the same upsert as savePicture: a deployment with no row for its id is created, and
        // otherwise it is updated. The casts require a LoggerDeployment.
        final LoggerDeployment existing = loggerDeploymentDao.queryForId(deployment.getId());
        if (null == existing) {
            loggerDeploymentDao.create((LoggerDeployment) deployment);
        } else {
            loggerDeploymentDao.update((LoggerDeployment) deployment);
        }
    }

    /** @inheritDoc */
    @NonNull
    @Override
    public List<LoggerDeployment> findDeploymentsForProject(Integer projectId) {
        return SelectionManager.getDatabaseManager().getDb().getLoggerDeploymentDao().findLoggerDeploymentsForProject(projectId);
    }

    /** @inheritDoc */
    @NonNull
    @Override
    public List<LoggerDeployment> findCurrentDeploymentsForProject(int projectId) {
        return SelectionManager.getDatabaseManager().getDb().getLoggerDeploymentDao().findCurrentLoggerDeploymentsForProject(projectId);
    }

    /** @inheritDoc */
    @Nullable
    @Override
    public List<LoggerDeployment> findDeploymentsForRepeater(int repeaterId) {
        return SelectionManager.getDatabaseManager().getDb().getLoggerDeploymentDao().findLoggerDeploymentsForRepeater(repeaterId);
    }

    /** @inheritDoc */
    @NonNull
    @Override
    public Integer countCurrentDeploymentsForArea(int id) {
        // As with the project count, the DAO count is cast to int and then boxed.
        return (int) SelectionManager.getDatabaseManager().getDb().getLoggerDeploymentDao().findCurrentLoggerDeploymentsCountForArea(id);
    }
}
