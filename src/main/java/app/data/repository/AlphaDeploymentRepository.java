/*
 * Records where Alpha devices are placed and removed, storing AlphaDeployment rows and keeping
 * each device's state in step. Every method fetches the DatabaseHelper from SelectionManager on
 * each call and delegates to its ORMLite DAOs, and most queries pass straight through. The main
 * path is deployment. collectDeployment closes a device's current deployment and marks it
 * COLLECTED. deployAlpha then creates a new row and marks the device DEPLOYED. reassignDeployments
 * moves the repeater and logger deployments that pointed at the closed deployment onto the new
 * one. Pictures and deployments are saved by looking up the id, then updating or creating.
 */
package app.data.repository;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import app.selection.SelectionManager;
import app.device.DeviceState;
import app.sensor.deployment.Area2;
import app.sensor.deployment.device.Deployment;
import app.sensor.deployment.device.Device;
import app.sensor.deployment.device.Picture;
import app.sensor.deployment.device.logger.LoggerDeployment2;
import app.db.repo.dao.LinkDao;
import app.geo.model.Coordinate;
import eu.alvavan.common.android.model.db.Alpha;
import eu.alvavan.common.android.model.db.AlphaDeployment;
import eu.alvavan.common.android.model.db.AlphaPicture;
import eu.alvavan.common.android.model.db.Area;
import eu.alvavan.common.android.model.db.LoggerDeployment;
import eu.alvavan.common.android.model.db.RepeaterDeployment;
import eu.alvavan.common.android.model.db.dao.impl.AlphaDeploymentDaoImpl;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class AlphaDeploymentRepository implements LinkDao<LoggerDeployment2<java.util.Date>,
			java.util.Date, java.util.Date> {

	private final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(AlphaDeploymentRepository.class);

	@NonNull
	@Override
	public Map<Integer, AlphaDeployment> findAlphaDeploymentsForIds(Collection<Integer>
																			deploymentIds) {
		return SelectionManager.getDatabaseManager().getDb().getAlphaDeploymentDao()
				.findAlphaDeploymentsForIds(deploymentIds);
	}

	/**
	 * Points every repeater deployment and logger deployment linked to oldDeployment's id at
	 * newDeployment, updating each row one at a time. A null result from either lookup is skipped.
	 */
	private void reassignDeployments(AlphaDeployment oldDeployment, AlphaDeployment newDeployment) {
		//Find all corresponding Deployment and reassign them
		List<RepeaterDeployment> correspondingDeployments = SelectionManager
				.getDatabaseManager().getDb().getRepeaterDeploymentDao()
				.findRepeaterDeploymentsForAlpha(oldDeployment.getId());
		if (correspondingDeployments != null) {
			for (RepeaterDeployment repeaterDeployment : correspondingDeployments) {
				repeaterDeployment.setAlphaDeployment(newDeployment);
				SelectionManager.getDatabaseManager().getDb().getRepeaterDeploymentDao().update
						(repeaterDeployment);
			}
		}
		List<LoggerDeployment> deploymentsForAlpha = SelectionManager.getDatabaseManager().getDb()
				.getLoggerDeploymentDao().findLoggerDeploymentsForAlpha(oldDeployment.getId());
		if (deploymentsForAlpha != null) {
			for (LoggerDeployment loggerDeployment : deploymentsForAlpha) {
				loggerDeployment.setAlphaDeployment(newDeployment);
				SelectionManager.getDatabaseManager().getDb().getLoggerDeploymentDao().update
						(loggerDeployment);
			}
		}
	}

	/**
	 * Closes the alpha's current deployment. If there is none, it returns null and changes
	 * nothing. Otherwise it stamps collectDate as the collect time, sets the device to COLLECTED
	 * and returns the updated deployment.
	 */
	@Nullable
	public AlphaDeployment collectDeployment(int alphaId, java.util.Date collectDate) {
		DatabaseHelper db = SelectionManager.getDatabaseManager().getDb();
		AlphaDeploymentDaoImpl deploymentDao = db.getAlphaDeploymentDao();
		AlphaDeployment ad = deploymentDao.findCurrentAlphaDeploymentForAlpha(alphaId);
		if (ad == null) {
			return null;
		}
		// Refreshes the deployment and its area from the database so the log line below can read
		// the area name.
		deploymentDao.refresh(ad);
		db.getAreaDao().refresh(ad.getArea());
		log.info("Alpha " + ad.getDevice().getSerialNo() + " collected from " + ad.getArea()
				.getName());
		ad.setCollectTime(collectDate);
		SelectionManager.getDatabaseManager().getDb().getAlphaDeploymentDao().update(ad);
		Alpha alpha = ad.getDevice();
		// The device is refreshed before its state changes, so the update writes the full stored
		// row plus the new state.
		SelectionManager.getDatabaseManager().getDb().getAlphaDao().refresh(alpha);
		alpha.setDeviceState(DeviceState.COLLECTED);
		SelectionManager.getDatabaseManager().getDb().getAlphaDao().update(alpha);
		return ad;
	}

	/**
	 * Collects any current deployment first, using deployDate as its collect time, so the old and
	 * new periods meet at the same instant. For example, deploying alpha 7 in area 3 while it sits
	 * in area 1 closes the area-1 deployment at deployDate and creates the area-3 one starting
	 * then. It also moves the area-1 deployment's linked repeater and logger deployments onto the
	 * new one.
	 */
	@NonNull
	@Override
	public AlphaDeployment deployAlpha(int alphaId, int areaId, Coordinate coord, java.util.Date
			deployDate) {
		AlphaDeployment oldDeployment = collectDeployment(alphaId, deployDate);

		Alpha alpha = SelectionManager.getDatabaseManager().getDb().getAlphaDao()
				.queryForId(alphaId);
		Area area = SelectionManager.getDatabaseManager().getDb().getAreaDao()
				.queryForId(areaId);

		AlphaDeployment deployment = new AlphaDeployment(area, alpha, coord, deployDate);
		SelectionManager.getDatabaseManager().getDb().getAlphaDeploymentDao().create(deployment);
		alpha.setDeviceState(DeviceState.DEPLOYED);
		SelectionManager.getDatabaseManager().getDb().getAlphaDao().update(alpha);
		// Reassignment runs only after create, because the new deployment needs its generated id
		// before other rows can refer to it.
		if (oldDeployment != null) {
			reassignDeployments(oldDeployment, deployment);
		}
		return deployment;
	}

	@Override
	@Nullable
	public AlphaDeployment findCurrentDeploymentForAreaAndSerialNo(int areaId, int serialNo) {
		return SelectionManager.getDatabaseManager().getDb()
				.getAlphaDeploymentDao().findCurrentAlphaDeploymentForAreaAndSerialNo(areaId, serialNo);
	}

	@Nullable
	@Override
	public AlphaDeployment findCurrentDeploymentForProjectAndSerialNo(int projectId, int serialNo) {
		return SelectionManager.getDatabaseManager().getDb().getAlphaDeploymentDao()
				.findCurrentAlphaDeploymentForProjectAndSerialNo(projectId, serialNo);
	}

	@Nullable
	@Override
	public AlphaDeployment getDeployment(int deploymentId) {
		return SelectionManager.getDatabaseManager().getDb().getAlphaDeploymentDao()
				.queryForId(deploymentId);
	}

	@Nullable
	@Override
	public LoggerDeployment2<java.util.Date> findDeploymentForProjectAndSerialNoAtExactDeployTime(
			int projectId, int serialNo, java.util.Date deployDate) {
		return SelectionManager.getDatabaseManager().getDb().getAlphaDeploymentDao()
				.findAlphaDeploymentForProjectAndSerialNoAtExactDeployTime(projectId, serialNo,
						deployDate);
	}

	@NonNull
	@Override
	public List<AlphaDeployment> findDeploymentsForAreaAndDate(int areaId, java.util.Date date) {
		return SelectionManager.getDatabaseManager().getDb().getAlphaDeploymentDao()
				.findAlphaDeploymentsForAreaAndDate(areaId, date);
	}


	@NonNull
	@Override
	public List<AlphaDeployment> findDeploymentsForProjectAndDate(int projectId,
																  java.util.Date date) {
		return SelectionManager.getDatabaseManager().getDb().getAlphaDeploymentDao()
				.findAlphaDeploymentsForProjectAndDate(projectId, date);
	}


	@NonNull
	@Override
	public List<? extends LoggerDeployment2<java.util.Date>>
	findDeploymentsForSerialNoOverlappingDateRange(int serialNo, java.util.Date startDate, java
			.util.Date endDate) {
		return SelectionManager.getDatabaseManager().getDb().getAlphaDeploymentDao()
				.findAlphaDeploymentsForSerialNoOverlappingWithDateRange(serialNo, startDate,
						endDate);
	}

	@NonNull
	@Override
	public AlphaDeployment createDeployment(@NonNull Area2 area, @NonNull
			Device<java.util.Date> device,
											Coordinate coord,
											java.util.Date deployDate) {
		// Only builds the object and saves nothing. The arguments must be an Area and an Alpha, or
		// the casts throw ClassCastException.
		return new AlphaDeployment((Area) area, (Alpha) device, coord, deployDate);
	}

	@Override
	public AlphaPicture newPicture() {
		return new AlphaPicture();
	}

	/**
	 * oldAlphaDeplId is passed to collectDeployment as an alpha id. If there was no current
	 * deployment to collect, it returns null and creates nothing. Otherwise deployAlpha collects
	 * whatever the new alpha was deployed to and reassigns its links. The reassign below then also
	 * moves the links of the replaced deployment, so the new device inherits the old one's
	 * position and links.
	 */
	@Nullable
	@Override
	public AlphaDeployment redeployAlpha(int oldAlphaDeplId, int newAlphaId,
										 java.util.Date deployDate) {
		AlphaDeployment oldDeployment = collectDeployment(oldAlphaDeplId, deployDate);
		AlphaDeployment newDeployment = null;
		if (oldDeployment != null) {
			SelectionManager.getDatabaseManager().getDb().getAlphaDeploymentDao().refresh
					(oldDeployment);
			Alpha newAlpha = SelectionManager.getDatabaseManager().getDb().getAlphaDao()
					.queryForId(newAlphaId);
			// Reuses the collected deployment's area and coordinate, so the new device is placed
			// at the same spot.
			newDeployment = deployAlpha(newAlpha.getId(), oldDeployment.getArea().getId(),
					oldDeployment.getCoord(), deployDate);
			reassignDeployments(oldDeployment, newDeployment);
		}
		return newDeployment;
	}

	/**
	 * Returns without change for null arguments or a new deployment with no device id. Otherwise
	 * it collects the current deployment of newDeployment's device at the present time. It then
	 * moves that deployment's repeater and logger deployments onto the deployment passed as
	 * oldDeployment.
	 */
	@Override
	public void replaceItem(LoggerDeployment2 oldDeployment, LoggerDeployment2 newDeployment) {
		if (oldDeployment == null || newDeployment == null || newDeployment.getDeviceId() == null) {
			return;
		}
		AlphaDeployment oldAlphaDeployment =
				collectDeployment(newDeployment.getDeviceId(), new java.util.Date());
		// Stops when the device had no current deployment, since there is nothing to move.
		if (oldAlphaDeployment != null) {
			SelectionManager.getDatabaseManager().getDb().getAlphaDeploymentDao()
					.refresh(oldAlphaDeployment);
		} else {
			return;
		}
		// The target is refreshed so reassignDeployments holds its stored version before rows are
		// pointed at it.
		SelectionManager.getDatabaseManager().getDb().getAlphaDeploymentDao()
				.refresh((AlphaDeployment) oldDeployment);
		reassignDeployments(oldAlphaDeployment, (AlphaDeployment) oldDeployment);
	}

	/**
	 * The DAO's count is narrowed with an int cast before boxing.
	 */
	@NonNull
	@Override
	public Integer countCurrentDeploymentsForProject(int projectId) {
		return (int) SelectionManager.getDatabaseManager().getDb().getAlphaDeploymentDao()
				.findCurrentAlphaDeploymentsCountForProject(projectId);
	}

	@Nullable
	@Override
	public Picture findPictureForDeployment(int pictureId, int deploymentId) {
		return SelectionManager.getDatabaseManager().getDb().getAlphaPictureDao().findAlphaPictureForDeployment(deploymentId);
	}

	/**
	 * Upserts by id: an existing row is updated, otherwise a new one is created. The picture must
	 * be an AlphaPicture or the cast fails.
	 */
	@Override
	public void savePicture(Picture picture) {
		RuntimeExceptionDao<AlphaPicture, Integer> dao =
				SelectionManager.getDatabaseManager().getDb().getAlphaPictureDao();
		if (dao.queryForId(picture.getId()) != null) {
			dao.update((AlphaPicture) picture);
		} else {
			dao.create((AlphaPicture) picture);
		}
	}

	@NonNull
	@Override
	public List<AlphaDeployment> findCurrentDeploymentsForArea(int areaId) {
		return SelectionManager.getDatabaseManager().getDb().getAlphaDeploymentDao().findCurrentAlphaDeploymentsForArea(areaId);
	}

	/**
	 * Wraps the id in a one-element list to reuse the batch serial-number lookup. Returns the
	 * first entry, or null when nothing is found.
	 */
	@Override
	public Integer findSerialNoForDeployment(int deploymentId) {
		ArrayList<Integer> deploymentIds = new ArrayList<>(1);
		deploymentIds.add(deploymentId);
		List<Integer> serialNos = SelectionManager.getDatabaseManager().getDb().getAlphaDao()
				.findAlphaSerialNosForDeploymentIds(deploymentIds);
		if (serialNos != null && serialNos.size() > 0) {
			return serialNos.get(0);
		} else {
			return null;
		}
	}


	/**
	 * Uses the same upsert pattern as savePicture, keyed on the deployment id and requiring an
	 * AlphaDeployment.
	 */
	@Override
	public void saveDeployment(Deployment<?, java.util.Date> deployment) {
		RuntimeExceptionDao<AlphaDeployment, Integer> dao =
				SelectionManager.getDatabaseManager().getDb().getAlphaDeploymentDao();
		if (dao.queryForId(deployment.getId()) != null) {
				dao.update((AlphaDeployment) deployment);
			} else {
				dao.create((AlphaDeployment) deployment);
			}
	}

	@NonNull
	@Override
	public List<AlphaDeployment> findDeploymentsForProject(Integer projectId) {
		return SelectionManager.getDatabaseManager()
				.getDb().getAlphaDeploymentDao().findAlphaDeploymentsForProject(projectId);
	}


	@NonNull
	@Override
	public List<AlphaDeployment> findCurrentDeploymentsForProject(int projectId) {
		return SelectionManager.getDatabaseManager().getDb().getAlphaDeploymentDao().findCurrentAlphaDeploymentsForProject(projectId);
	}

	@NonNull
	@Override
	public Integer countCurrentDeploymentsForArea(int areaId) {
		return (int) SelectionManager.getDatabaseManager().getDb().getAlphaDeploymentDao().findCurrentAlphaDeploymentsCountForArea(areaId);
	}
}
