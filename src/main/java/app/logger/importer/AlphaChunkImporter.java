/*
 * Writes one summary record as a single logger measurement for the deployment held in the context.
 * Records with no time, or with a time more than two days after now, are skipped with a warning
 * that names the device serial number. If the deployment is stored and the context holds a
 * frequency map, the measurement with the same start time is overwritten. Otherwise a new
 * measurement is created and linked to the deployment. The deployment and map must already be in
 * the context from the deployment import.
 */
package app.logger.importer;

import app.pelriro.ImportContext;
import app.db.repo.dao.MapDao;
import app.protocol.records.AlphaSummaryRecord;
import app.sensor.deployment.Project2;
import app.sensor.deployment.device.Device;
import app.sensor.deployment.device.logger.LoggerDeployment2;
import app.sensor.deployment.device.logger.LoggerStatus;
import datetime.PackedDateTimeAdapter;
import datetime.PackedDateTimeAdapter.DateTimeOrdering;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Imports the AS (summary) chunk
 */
public class AlphaChunkImporter<DT, TI> {
    private static final Logger log = LoggerFactory.getLogger(AlphaChunkImporter.class);

    private ImportContext<?, DT, TI> context;

    public AlphaChunkImporter(ImportContext<?, DT, TI> context) {
        this.context = context;
    }

    public void importAlphaChunk(AlphaSummaryRecord<DT, TI> chunk) {
        PackedDateTimeAdapter<?, DT, TI> dataAccess = context.getDataFactory();
        DateTimeOrdering arithmetic = dataAccess.getArithmetic();
        MapDao<?, DT> mapDao = context.getSource().getMapDao();
        LoggerDeployment2<DT> locationSetup = context.getTertiaryInfo();
        Project2<DT> project = context.getProjectOrThrow();

        // Cutoff for accepted times. isAfter is strict, so a record exactly two days ahead of now
        // is still imported, while one 49 hours ahead is skipped.
        Object futureTime = arithmetic.addDays(dataAccess.now(), 2); // 2 days into the future
        Device scanReport = context.getScanReport();
        // Used only in log messages; it is null when the context holds no device.
        Integer serialNo = scanReport == null? null : scanReport.getSerialNo();

        DT time = chunk.time;

        if(time == null) {
            log.warn("Measurement time in AS chunk was null - .. ignoring import of this measurement for alpha #{}.", serialNo);
        }
        else if (arithmetic.isAfter(time, futureTime)) {
            log.warn("Measurement time {} is in the future... ignoring import of this measurement for alpha #{}.", time, serialNo);
        }
        else {
            boolean shouldSaveDeployment = false;
            LoggerStatus<DT> mapReading = null;

            // Only a deployment with an id can own stored measurements. The frequency map maps a
            // measurement start time to a stored measurement id, and it is null for a newly
            // created deployment.
            if (locationSetup.getId() != null) {
                if (context.getFrequencyMap() != null) {
                    // This is an update of an existing LocationSetup which has items. Check if this online reading is already imported.
                    Integer recordId = context.getFrequencyMap().get(time);
                    if (recordId != null) {
                        mapReading = mapDao.getMeasurementById(recordId);
                    }
                }
            }

            // Marks a newly created measurement. Only that kind is linked to the deployment below;
            // an existing one keeps its link.
            if (mapReading == null) {
                shouldSaveDeployment = true;
                mapReading = mapDao.createMeasurement(project);
            }

            mapReading.setMeasStartTime(time);
            // The read time is the import time, not a value taken from the record.
            mapReading.setReadTime(dataAccess.now());   // consider it read right now.
            mapReading.setBattVoltage(chunk.battVoltage);
            mapReading.setTempMin(chunk.minTemperature);
            mapReading.setTempMax(chunk.maxTemperature);
            mapReading.setMinHumidity(chunk.rawValue);
            mapReading.setMinHumidityTemp(chunk.scaledValue);
            mapReading.setMaxHumidity(chunk.secondRawValue);
            mapReading.setMaxHumidityTemp(chunk.secondScaledValue);
            mapReading.setBatteryLevel((int) chunk.extraScaledValue);
            mapReading.setChargedToday_mAh(chunk.extraRawValue);
            mapReading.setDischargedToday_mAh(chunk.secondExtraRawValue);

            if (shouldSaveDeployment) {
                mapReading.setDeployment(locationSetup);
            }

            // Saves in both cases, so a re-imported record updates the stored measurement instead
            // of adding a second one.
            mapDao.saveMeasurement(mapReading);
        }
    }
}
