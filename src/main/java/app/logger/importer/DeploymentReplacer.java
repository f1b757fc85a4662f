/*
 * Applies a unit replacement record. It finds the current deployment of the old serial number in
 * the import's project and points it at the device with the new serial number, creating that
 * device when none exists. It then appends a dated note to the deployment comment and saves the
 * device. replaceDeployment chooses, by unit type, which DAO methods find, create and save the
 * device and which DAO looks up the deployment, and moveDeployment runs the same steps for each
 * type.
 */
package app.logger.importer;

import androidx.annotation.NonNull;

import app.pelriro.ImportContext;
import app.protocol.records.UnitRecord;
import app.db.repo.Database;
import app.functional.Consumer2;
import app.functional.Function;
import app.db.repo.dao.EntityDao;
import app.sensor.deployment.device.Deployment;
import app.sensor.deployment.device.Device;

import org.slf4j.Logger;

public class DeploymentReplacer {

	private static final Logger log = org.slf4j.LoggerFactory.getLogger(DeploymentReplacer.class);

	/**
	 * Supplies the project, the source database and the date factory used for every replacement.
	 */
	private ImportContext<?, ?, ?>	store;

	public DeploymentReplacer (ImportContext<?, ?, ?> store) {

		this.store 		= 			store;

	}

	private void moveDeployment(UnitRecord<?, ?> rec, String deviceName, Function<Integer, Device> findDevice,
			Function<Integer, Device> newDevice, Consumer2<Device> saveDevice, EntityDao<?, ?, ?> deplDao) {

		Deployment depl = deplDao.findCurrentDeploymentForProjectAndSerialNo(store.getProject().getId(), rec.oldSerialNo);
		if (depl == null) {
			log.warn ("Replacement: Could not find [{}] deployment for serial # [{}]", deviceName, rec.oldSerialNo);
			return;
		}

		Device newSens = findDevice.apply(rec.newSerialNo);
		if (newSens == null) {
			newSens = newDevice.apply(rec.newSerialNo);
			log.info ("Replacement: Could not find [{}] for serial # [{}] - created it", deviceName, rec.newSerialNo);
		}

		assignDevice(depl, newSens);

		// An empty comment takes the note directly, and a non-empty one gets it after a newline;
		// e.g. "checked" becomes "checked\n<today>: replaced Logger # 12 with # 34".
		String com = depl.getComment();
		depl.setComment((com.length() > 0 ? com + "\n" : com) + store.getDataFactory().today() + ": replaced " + deviceName + " # " + rec.oldSerialNo + " with # " + rec.newSerialNo);

		// Only the device goes to saveDevice; the deployment is changed in place through setDevice
		// and setComment.
		saveDevice.accept(newSens);
		log.info ("Replacement: moved [{}] deployment from serial # [{}] to [{}]", deviceName, rec.oldSerialNo, rec.newSerialNo);

	}

	private void assignDevice(Deployment dep, @NonNull Device newChild) {
		dep.setDevice(newChild);
	}

	public void replaceDeployment(UnitRecord<?, ?> rec) {

		Database<?,?,?> ct = store.getSource();

		switch (rec.unitType) {
		case UnitRecord.UNITTYPE_LOGGER:
			// loggerNo
			this.moveDeployment(rec, "Logger", ct.getValueDao()::findLogger, ct.getValueDao()::newLogger, ct.getValueDao()::saveLogger, ct.getSeriesDao());
			break;
		case UnitRecord.UNITTYPE_REPEATER:
			// repeaterNo
			this.moveDeployment(rec, "Repeater", ct.getStreamDao()::findRepeaterBySerialNo, ct.getStreamDao()::createRepeater, ct.getStreamDao()::saveRepeater, ct.getTrackDao());
			break;
		case UnitRecord.UNITTYPE_ALPHA:
			// alphaNo
			this.moveDeployment(rec, "Alpha", ct.getProjectDao()::findAlpha, ct.getProjectDao()::newAlpha, ct.getProjectDao()::saveAlpha, ct.getLinkDao());
			break;
		// Type codes other than the three UnitRecord constants are logged and skipped, and nothing
		// is changed.
		default:
			log.warn("Unsupported unit type: [{}]", rec.unitType);
		}
	}
}
