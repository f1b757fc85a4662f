/*
 * Turns a daily record into one measurement per day value for the current logger deployment. Day
 * index i gets a start time equal to the record time minus i days. A day more than two days ahead
 * of now is skipped with a warning. Otherwise, if the deployment is stored and the frequency map
 * has an entry for that start time, the stored measurement is overwritten. If not, the new
 * measurement is linked to the deployment and saved.
 */
package app.logger.importer;

import app.pelriro.ImportContext;
import app.db.repo.dao.MapDao;
import app.protocol.records.AlphaDailyRecord;
import app.sensor.deployment.device.Device;
import app.sensor.deployment.device.logger.LoggerDeployment2;
import app.sensor.deployment.device.logger.LoggerStatus;
import datetime.PackedDateTimeAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Imports daily alpha measurements
 */
public class MeasurementChunkImporter<DT, TI> {
    private static final Logger log = LoggerFactory.getLogger(MeasurementChunkImporter.class);

    private ImportContext<?, DT, TI> context;

    public MeasurementChunkImporter(ImportContext<?, DT, TI> context) {
        this.context = context;

    }

    /**
     * Fills one measurement from the day value at dayIndex. It is used both for new measurements
     * and for stored ones being replaced.
     */
    private void applyAlphaDailyData(int dayIndex, AlphaDailyRecord<DT, TI> mapHeader, LoggerStatus<DT> mapReading) {
        AlphaDailyRecord.AlphaDayValues dayValues = mapHeader.dayValues[dayIndex];
        // With a record time on the 10th, index 0 gives the 10th and index 3 gives the 7th.
        mapReading.setMeasStartTime(context.getDataFactory().getArithmetic().subtractDays(mapHeader.time, dayIndex));
        mapReading.setReadTime(context.getDataFactory().now());
        mapReading.setBattVoltage(dayValues.battVoltage);
        mapReading.setTempMin(dayValues.minTemperature);
        mapReading.setTempMax(dayValues.maxTemperature);
    }

    public void importMeasurements(AlphaDailyRecord<DT, TI> chunk) {
        LoggerDeployment2<DT> deployment = context.getTertiaryInfo();

        // A record without day values imports nothing.
        if(chunk.dayValues != null) {
            MapDao<?, DT> mapDao = context.getSource().getMapDao();

            for (int i = 0; i < chunk.dayValues.length; i++) {
                // A fresh measurement is created for every day before any check. It is only saved
                // when no stored measurement matches and its time passes the check.
                LoggerStatus<DT> mapReading = mapDao.createMeasurement(context.getProjectOrThrow());

                applyAlphaDailyData(i, chunk, mapReading);

                PackedDateTimeAdapter<?, DT, TI> dataAccess = context.getDataFactory();
                // The cutoff is recomputed for each day from the current time. It is strict, so a
                // start time exactly two days ahead is still accepted.
                if (dataAccess.getArithmetic().isAfter(mapReading.getMeasStartTime(),
                        dataAccess.getArithmetic().addDays(dataAccess.now(), 2))) // 2 days into the future
                {
                    Device scanReport = context.getScanReport();

                    log.warn("Measurement time {} is in the future... ignoring import of this measurement for alpha #{}.",
                            mapReading.getMeasStartTime(), scanReport == null? null : scanReport.getSerialNo());
                }
                else {
                    LoggerStatus<DT> mapReading2 = null;

                    // The context must hold a logger deployment here, because its id is read for
                    // every day that passes the time check.
                    if (deployment.getId() != null) {
                        if (context.getFrequencyMap() != null) {
                            // This is an update of an existing dataTimespan which has items. Check if this online reading is already imported.
                            Integer reading2Id = context.getFrequencyMap().get(mapReading.getMeasStartTime());

                            if (reading2Id != null) {
                                mapReading2 = mapDao.getMeasurementById(reading2Id);
                            }
                        }
                    }

                    // When a stored measurement matches, the day values are applied to it instead,
                    // and its deployment link is left as it was.
                    if (mapReading2 == null) {
                        mapReading.setDeployment(deployment);
                        mapDao.saveMeasurement(mapReading);
                    } else {
                        // Replace existing item!
                        applyAlphaDailyData(i, chunk, mapReading2);
                        mapDao.saveMeasurement(mapReading2);
                    }
                }
            }
        }
    }
}
