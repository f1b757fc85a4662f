/*
 * Turns each day value of a repeater daily record into a measurement of the deployment held in the
 * import context's extra info. For each day index it creates a measurement, fills it, and drops it
 * when its start time is more than two hours after now. Otherwise it saves it as new. When the
 * context's key map points to a stored measurement with the same start time, it refills and saves
 * that stored one instead.
 */
package app.logger.importer;

import app.pelriro.ImportContext;
import app.protocol.records.RepeaterDailyRecord;
import app.db.repo.dao.ChartDao;
import measurement.repeater.RepeaterDeployment2;
import measurement.repeater.RssiHolder;
import datetime.PackedDateTimeAdapter;

import org.slf4j.Logger;

/**
 * Stores the day values of a repeater daily record as measurements
 * of the current repeater deployment (RepeaterDeployment2).
 */
public class MeasurementImporter2<DT, TI> {

	private static final Logger log = org.slf4j.LoggerFactory.getLogger(MeasurementImporter2.class);

	private ImportContext<?, DT, TI> store;

	public MeasurementImporter2(ImportContext<?, DT, TI> store) {
		this.store = store;
	}

	/**
	 * The start time is the record time plus subIdx days, so with a record time of day D, index 2
	 * gives D+2. The read time is now, and the RSSI comes from the context, not from the day
	 * values.
	 */
	private void fillMeasurement(int subIdx, RepeaterDailyRecord<DT, TI> rec, RssiHolder<DT> meas) {

		RepeaterDailyRecord.RepeaterDayValues v = rec.dayValues[subIdx];
		meas.setMeasStartTime(store.getDataFactory().getArithmetic().addDays(rec.time, subIdx));
		meas.setReadTime(store.getDataFactory().now());
		meas.setBattVoltage(v.battVoltage);
		meas.setTempMin(v.minTemperature);
		meas.setTempMax(v.maxTemperature);
		meas.setRssi(store.getFtValue());

	}

	public void importMeasurements(RepeaterDailyRecord<DT, TI> dayRec) {

		RepeaterDeployment2<DT, TI> repeaterDeployment = store.getExtraInfo();

		if (dayRec.dayValues != null) {

			ChartDao<?, DT> cd = store.getSource().getChartDao();

			for (int day = 0; day < dayRec.dayValues.length; day++) {

				RssiHolder<DT> meas = cd.createMeasurement(store.getProjectOrThrow());

				fillMeasurement(day, dayRec, meas);

				PackedDateTimeAdapter<?, DT, TI> dataFactory = store.getDataFactory();
				if (dataFactory.getArithmetic().isAfter(meas.getMeasStartTime(), dataFactory.getArithmetic().addHours(dataFactory.now(), 2))) {
					log.warn("Measurement time {} is in the future... ignoring import of this measurement for repeater #{}.",
							meas.getMeasStartTime(), store.getPrimaryInfo().getSerialNo());
					continue;
				}

				boolean alreadyStored = false;
				// Matching against stored rows needs a deployment that already has an id and a key
				// map; otherwise every day is saved as a new measurement.
				if ((repeaterDeployment.getId() != null) && (store.getKeyMap() != null)){
					Integer idx;
					if ((idx = store.getKeyMap().get(meas.getMeasStartTime())) != null) {
						RssiHolder<DT> stored = cd.getMeasurementById(idx);
						if (stored != null) {
							alreadyStored = true;
							meas = stored;
						}
					}
				}
				if (! alreadyStored) {
					meas.setDeployment(repeaterDeployment);
					cd.saveMeasurement(meas);
				} else {
					fillMeasurement(day, dayRec, meas);
					cd.saveMeasurement(meas);
				}

			}
		}
	}
}
