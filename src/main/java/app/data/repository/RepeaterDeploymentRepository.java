/*
 * Persists and queries repeater deployments, each one a Repeater placed in an Area at a coordinate
 * and time, along with their pictures. Every call fetches its DAO fresh from SelectionManager's
 * database helper, and most finders delegate straight to the repeater deployment DAO. The real
 * logic lives in three methods. collectDeployment closes a repeater's current deployment and marks
 * the repeater COLLECTED. deployRepeater calls it first, then creates the new deployment, marks
 * the repeater DEPLOYED, and moves the old deployment's alpha link and logger deployments onto the
 * new one. redeployRepeater reuses these steps to put a different repeater into an existing
 * position. Interface-typed arguments are cast to the database entity classes, so callers must
 * pass those types.
 */
package app.data.repository;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.db.repo.dao.TrackDao;
import app.device.DeviceState;
import app.geo.model.Coordinate;
import app.selection.SelectionManager;
import app.sensor.deployment.Area2;
import app.sensor.deployment.device.Deployment;
import app.sensor.deployment.device.Device;
import app.sensor.deployment.device.Picture;
import measurement.repeater.RepeaterDeployment2;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import eu.alvavan.common.android.model.db.Area;
import eu.alvavan.common.android.model.db.LoggerDeployment;
import eu.alvavan.common.android.model.db.Repeater;
import eu.alvavan.common.android.model.db.RepeaterDeployment;
import eu.alvavan.common.android.model.db.RepeaterPicture;
import eu.alvavan.common.android.model.db.dao.impl.RepeaterDeploymentDaoImpl;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class RepeaterDeploymentRepository implements TrackDao<RepeaterDeployment2<Date, Date>,
        Date, Date, Date> {

    /**
     * Used only by collectDeployment to log which repeater was collected from which area.
     */
    private final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(RepeaterDeploymentRepository.class);

    @Override
    public RepeaterPicture newPicture() {
        return new RepeaterPicture();
    }

    @Override
    @NonNull
    public RepeaterDeployment createDeployment(@NonNull Area2 area, @NonNull Device<Date> device, Coordinate coord, Date deployTime) {
        Area areaDb = (Area) area;
        Repeater repeaterDb = (Repeater) device;
        return new RepeaterDeployment(areaDb, repeaterDb, coord, deployTime);
    }

    @Override
    @NonNull
    public List<RepeaterDeployment> findDeploymentsForProject(Integer projectId) {
        return SelectionManager.getDatabaseManager().getDb().getRepeaterDeploymentDao().findRepeaterDeploymentsForProject(projectId);
    }

    @Override
    public void savePicture(Picture picture) {
        RuntimeExceptionDao<RepeaterPicture, Integer> dao = SelectionManager.getDatabaseManager().getDb().getRepeaterPictureDao();
        Picture existing = dao.queryForId(picture.getId());
        if (existing != null) {
            dao.update((RepeaterPicture) picture);
        } else {
            dao.create((RepeaterPicture) picture);
        }
    }

    @Override
    @Nullable
    public RepeaterDeployment redeployRepeater(int identifier, int newRepeaterId, Date date) {
        // collect the current deployment of the repeater with the given identifier
        RepeaterDeployment entity = collectDeployment(identifier, date);
        if (entity != null) {
            RepeaterDeployment oldDeployment = entity;

            // refresh entity
            SelectionManager.getDatabaseManager().getDb().getRepeaterDeploymentDao().refresh(entity);

            Repeater entity2 = SelectionManager.getDatabaseManager().getDb().getRepeaterDao().queryForId(newRepeaterId);

            // The replacement reuses the area and coordinate of the position being vacated.
            int id1 = oldDeployment.getArea().getId();
            Coordinate coord = oldDeployment.getCoord();

            // deploy the new repeater in the old deployment's area at its coordinate
            RepeaterDeployment entity1 = deployRepeater(entity2.getId(), id1, coord, date);
            RepeaterDeployment newDeployment = entity1;

            // This overwrites whatever alpha link deployRepeater carried over from the new
            // repeater's own previous deployment, so the new deployment continues the replaced
            // repeater's series.
            newDeployment.setAlphaDeployment(oldDeployment.getAlphaDeployment());
            SelectionManager.getDatabaseManager().getDb().getRepeaterDeploymentDao().update(newDeployment);

            // get all logger deployments of the old repeater deployment
            List<LoggerDeployment> loggerDeployments = SelectionManager.getDatabaseManager().getDb().getLoggerDeploymentDao().findLoggerDeploymentsForRepeater(oldDeployment.getId());

            // set new repeater deployment
            if (loggerDeployments != null) {
                // The loop is skipped when the DAO returns null or an empty list; each logger
                // deployment is repointed and saved one at a time.
                for (LoggerDeployment lDeployment : loggerDeployments) {
                    lDeployment.setRepeaterDeployment(newDeployment);
                    SelectionManager.getDatabaseManager().getDb().getLoggerDeploymentDao().update(lDeployment);
                }
            }

            // unset the old deployment's alpha deployment
            oldDeployment.setAlphaDeployment(null);
            // Once this save completes, the alpha link the old deployment held is carried only by
            // the new deployment.
            SelectionManager.getDatabaseManager().getDb().getRepeaterDeploymentDao().update(oldDeployment);

            return newDeployment;
        }
        return null;
    }

    @Override
    public void saveDeployment(Deployment<?, Date> deployment) {
        RuntimeExceptionDao<RepeaterDeployment, Integer> dao = SelectionManager.getDatabaseManager().getDb().getRepeaterDeploymentDao();
        RepeaterDeployment existing = dao.queryForId(deployment.getId());
        if (existing != null) {
            dao.update((RepeaterDeployment) deployment);
        } else {
            dao.create((RepeaterDeployment) deployment);
        }
    }

    @Override
    @NonNull
    public Map<Integer, RepeaterDeployment> findDeploymentsByIds(Collection<Integer> ids) {
        return SelectionManager.getDatabaseManager().getDb().getRepeaterDeploymentDao().findRepeaterDeploymentsForIds(ids);
    }

    @Override
    @Nullable
    public RepeaterDeployment getDeployment(int identifier) {
        return SelectionManager.getDatabaseManager().getDb().getRepeaterDeploymentDao().queryForId(identifier);
    }

    @Override
    @Nullable
    public List<RepeaterDeployment> getSeries(int repeaterId) {
        return SelectionManager.getDatabaseManager().getDb().getRepeaterDeploymentDao().findRepeaterDeploymentsForAlpha(repeaterId);
    }

    @Override
    @NonNull
    public List<RepeaterDeployment> findDeploymentsForAreaAndDate(int areaIdentifier, Date date) {
        return SelectionManager.getDatabaseManager().getDb().getRepeaterDeploymentDao().findRepeaterDeploymentsForAreaAndDate(areaIdentifier, date);
    }

    @Override
    @NonNull
    public List<RepeaterDeployment> findDeploymentsForProjectAndDate(int projectIdentifier, Date time) {
        return SelectionManager.getDatabaseManager().getDb().getRepeaterDeploymentDao().findRepeaterDeploymentsForProjectAndDate(projectIdentifier, time);
    }

    @Override
    @NonNull
    public List<RepeaterDeployment> findCurrentDeploymentsForProject(int projectId) {
        return SelectionManager.getDatabaseManager().getDb().getRepeaterDeploymentDao().findCurrentRepeaterDeploymentsForProject(projectId);
    }

    @Override
    @NonNull
    public List<RepeaterDeployment> findCurrentDeploymentsForArea(int id) {
        return SelectionManager.getDatabaseManager().getDb().getRepeaterDeploymentDao().findCurrentRepeaterDeploymentsForArea(id);
    }

    @Override
    @NonNull
    public List<? extends RepeaterDeployment2<Date, Date>> findDeploymentsForSerialNoOverlappingDateRange(int serialNo, Date deployDate, Date collectDate) {
        return SelectionManager.getDatabaseManager().getDb().getRepeaterDeploymentDao().findRepeaterDeploymentsForSerialNoOverlappingWithDateRange(serialNo, deployDate, collectDate);
    }

    @Override
    @Nullable
    public Integer findSerialNoForDeployment(int identifier) {
        // The single id is wrapped in a one-element list to fit the batch finder; the result is
        // the first serial number returned, or null when the list is null or empty.
        List<Integer> ids = new ArrayList<>(1);
        ids.add(identifier);
        List<Integer> serialNos = SelectionManager.getDatabaseManager().getDb().getRepeaterDao().findRepeaterSerialNosForDeploymentIds(ids);
        if (serialNos != null && serialNos.size() > 0) {
            return serialNos.get(0);
        }
        return null;
    }

    @Override
    @Nullable
    public Picture findPictureForDeployment(int deviceId, int deploymentId) {
        // The deviceId argument is not used here; the picture is found by deploymentId alone.
        return SelectionManager.getDatabaseManager().getDb().getRepeaterPictureDao().findRepeaterPictureForDeployment(deploymentId);
    }

    @Override
    @Nullable
    public RepeaterDeployment2<Date, Date> findDeploymentForProjectAndSerialNoAtExactDeployTime(int projectIdentifier, int serialNo, Date deployTime) {
        return SelectionManager.getDatabaseManager().getDb().getRepeaterDeploymentDao().findRepeaterDeploymentForProjectAndSerialNoAtExactDeployTime(projectIdentifier, serialNo, deployTime);
    }

    @Override
    @Nullable
    public RepeaterDeployment findCurrentDeploymentForAreaAndSerialNo(int areaIdentifier, int serialNo) {
        return SelectionManager.getDatabaseManager().getDb().getRepeaterDeploymentDao().findCurrentRepeaterDeploymentForAreaAndSerialNo(areaIdentifier, serialNo);
    }

    @Override
    @Nullable
    public RepeaterDeployment findCurrentDeploymentForProjectAndSerialNo(int projectIdentifier, int serialNo) {
        return SelectionManager.getDatabaseManager().getDb().getRepeaterDeploymentDao().findCurrentRepeaterDeploymentForProjectAndSerialNo(projectIdentifier, serialNo);
    }

    @Override
    @NonNull
    public RepeaterDeployment deployRepeater(int repeaterIdentifier, int areaIdentifier,
                                             Coordinate coordinate,
                                             Date deployTime) {
        // Uses the new deploy time as the collect time, so the old period ends exactly where the
        // new one starts.
        RepeaterDeployment old = collectDeployment(repeaterIdentifier, deployTime);
        Repeater repeater = SelectionManager.getDatabaseManager().getDb().getRepeaterDao().queryForId(repeaterIdentifier);
        Area area = SelectionManager.getDatabaseManager().getDb().getAreaDao().queryForId(areaIdentifier);
        RepeaterDeployment deployment = new RepeaterDeployment(area, repeater, coordinate, deployTime);
        SelectionManager.getDatabaseManager().getDb().getRepeaterDeploymentDao().create(deployment);
        repeater.setDeviceState(DeviceState.DEPLOYED);
        SelectionManager.getDatabaseManager().getDb().getRepeaterDao().update(repeater);

        // With no previous deployment, the new one is saved without an alpha link and no logger
        // deployments are moved.
        if (old != null) {
            deployment.setAlphaDeployment(old.getAlphaDeployment());
            SelectionManager.getDatabaseManager().getDb().getRepeaterDeploymentDao().update(deployment);

            List<LoggerDeployment> loggerDeployments = SelectionManager.getDatabaseManager().getDb().getLoggerDeploymentDao().findLoggerDeploymentsForRepeater(old.getId());
            if (loggerDeployments != null) {
                for (LoggerDeployment lDeployment : loggerDeployments) {
                    lDeployment.setRepeaterDeployment(deployment);
                    SelectionManager.getDatabaseManager().getDb().getLoggerDeploymentDao().update(lDeployment);
                }
            }

            old.setAlphaDeployment(null);
            SelectionManager.getDatabaseManager().getDb().getRepeaterDeploymentDao().update(old);
            SelectionManager.getDatabaseManager().getDb().getRepeaterDeploymentDao().update(deployment);
        }
        return deployment;
    }

    @Nullable
    public RepeaterDeployment collectDeployment(int repeaterIdentifier, Date collectTime) {
        DatabaseHelper db = SelectionManager.getDatabaseManager().getDb();
        RepeaterDeploymentDaoImpl dao = db.getRepeaterDeploymentDao();
        RepeaterDeployment deployment = dao.findCurrentRepeaterDeploymentForRepeater(repeaterIdentifier);
        if (deployment != null) {
            dao.refresh(deployment);
            db.getAreaDao().refresh(deployment.getArea());

            log.info("Repeater " + deployment.getDevice().getSerialNo() + " collected from " + deployment.getArea().getName());

            deployment.setCollectTime(collectTime);
            SelectionManager.getDatabaseManager().getDb().getRepeaterDeploymentDao().update(deployment);

            // The device and the repeater are the same object, so the state set through the device
            // reference is what the repeater update writes. Refreshing first means that update
            // saves the stored columns together with the new state.
            Device device = deployment.getDevice();
            RuntimeExceptionDao<Repeater, Integer> dao1 = SelectionManager.getDatabaseManager().getDb().getRepeaterDao();
            Repeater repeater = (Repeater) device;
            dao1.refresh(repeater);
            device.setDeviceState(DeviceState.COLLECTED);
            SelectionManager.getDatabaseManager().getDb().getRepeaterDao().update(repeater);
            return deployment;
        }

        return null;
    }

    @Override
    @NonNull
    public Integer countCurrentDeploymentsForProject(int projectId) {
        // The DAO count is narrowed with an int cast before being boxed into Integer;
        // countCurrentDeploymentsForArea does the same.
        return (int) SelectionManager.getDatabaseManager().getDb().getRepeaterDeploymentDao().findCurrentRepeaterDeploymentsCountForProject(projectId);
    }

    @Override
    @NonNull
    public Integer countCurrentDeploymentsForArea(int id) {
        return (int) SelectionManager.getDatabaseManager().getDb().getRepeaterDeploymentDao().findCurrentRepeaterDeploymentsCountForArea(id);
    }

}
