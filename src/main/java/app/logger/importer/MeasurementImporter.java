package app.logger.importer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.pelriro.ImportContext;
import datetime.PackedDateTimeAdapter;
import app.db.repo.Database;
import app.db.repo.dao.RangeDao;
import app.db.repo.dao.TimelineDao;
import app.device.version.ReleaseType;
import app.device.version.SortableVersion;
import app.protocol.records.CellInfoChunk;
import app.protocol.records.DayValues;
import app.protocol.records.Histogram;
import app.protocol.records.IntArrayRecord;
import app.sensor.deployment.device.Device;
import app.sensor.deployment.Project2;
import app.sensor.deployment.device.node.NodeDeployment;
import measurement.signal.Measurement2;
import measurement.signal.MeasurementFields;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Context-scoped component that contains the logic for storing measurements / measSlices in the DB.
 *
 * @param <DT> the DateTime class of the database.
 */
public class MeasurementImporter<DA, DT, TI> {
  private static final Logger logger = LoggerFactory.getLogger(MeasurementImporter.class);

  private ImportContext<DA, DT, TI> context;
  private LoggerDeploymentImporter<DT, TI> deploymentImporter;

  private RangeDao<DT> projectRepository;
  private TimelineDao<DA, DT, TI> measurementRepository;
  private PackedDateTimeAdapter<DA, DT, TI> database;

  public MeasurementImporter(ImportContext<DA, DT, TI> context, LoggerDeploymentImporter<DT, TI> deploymentImporter) {
    this.context = context;
    this.deploymentImporter = deploymentImporter;
    Database<DA, DT, TI> db = context.getSource();
    projectRepository = db.getRangeDao();
    measurementRepository = db.getTimelineDao();
    database = context.getDataFactory();
  }

  /**
   * Finds the highest and lowest decibel-values present in the array.
   *
   * @param values an array of 2-byte values in little-endian.
   */
  private void applyDecibelRange(Measurement2<DT, TI> m, byte[] values) {
    ByteBuffer bb = ByteBuffer.wrap(values);
    bb.order(ByteOrder.LITTLE_ENDIAN);
    int numElements = values.length/2;

    // Both stay 0 when no bin is non-zero.
    float lowestDecibels=0,highestDecibels = 0;
    for(int i=0; i< numElements; ++i){
      int currentValue = bb.getShort()&0xffff;
      if (currentValue>0){
        // Bin i stands for i * 0.5 dB, e.g. the first non-zero bin at index 4 gives 2.0 dB.
        lowestDecibels = (i*0.5f);
        break;
      }
    }
    ((Buffer) bb).position(0);
    for(int i=0; i< numElements; ++i){
      int currentValue = bb.getShort()&0xffff;
      if (currentValue>0){
        // No break here: the last non-zero bin wins, e.g. index 10 gives 5.0 dB.
        highestDecibels = (i*0.5f);
      }
    }
    m.setLowestDecibel(lowestDecibels);
    m.setPeakDecibel(highestDecibels);
  }

  /**
   * Returns an existing measurement for the deployment and the given time, or null, if nothing is found.
   *
   * If more than one measurement is found on the same day, this method only keeps the one with the latest
   * measStartTime and deletes the others.
   */
  @Nullable
  private Measurement2<DT, TI> findMeasurement(NodeDeployment<DT, ?> deployment, @NonNull DT measStartTime) {
    Measurement2<DT, TI> result = null;
    // An unsaved deployment cannot have stored measurements, so no query is made for it.
    if (deployment.getId()!=null) {
      DA day = database.startOfDay(measStartTime);
      // Queries a single day (start and end are the same day), so only one measurement per
      // deployment and day survives.
      for (Measurement2<DT, TI> m : measurementRepository.getMeasurementsForDeploymentBetween(deployment.getId(), day, day)) {
        if (result==null) {
          result = m;
        } else {
          // The entry with the later start time is kept. On equal start times the entry seen later
          // in the result replaces the one kept so far.
          if (database.getArithmetic().isBefore(m.getMeasStartTime(), result.getMeasStartTime())) {
            measurementRepository.removeEntry(m);
          } else {
            measurementRepository.removeEntry(result);
            result = m;
          }
        }
      }
    }
    return result;
  }

  /**
   * Provides the number of measSlices that will be extracted from the given structures.
   *
   * @return The maximum of numberOfLdValues and numberOfLvValues as well as numberOfHistogramBuffers and numberOfCiValues.
   * If no value is found in any of these (all given nullables are null), this method returns zero.
   */
  public static int countMeasurements(IntArrayRecord<?, ?> leakValuesChunkList,
                                      DayValues<?, ?> dayValuesChunkList,
                                      Histogram<?, ?> recordingChunkList,
                                      CellInfoChunk<?, ?> numberOfCiValues) {
    int result = 0;
    if (leakValuesChunkList!=null) {
      result = Math.max(0, leakValuesChunkList.values.length);
    }
    if (dayValuesChunkList!=null) {
      result = Math.max(result, dayValuesChunkList.samples.length);
    }
    if (recordingChunkList!=null) {
      result = Math.max(result, recordingChunkList.histValues.length);
    }
    if (numberOfCiValues!=null) {
      // A cell info chunk alone still counts as one measurement.
      result = Math.max(result, 1);
    }
    return result;
  }


  private void applyLoggerMeasurement(Measurement2<DT, TI> measurement) {
    CellInfoChunk<DT, TI> ciChunk = context.getItChunk();
    if (ciChunk != null) {
      measurement.setBattVoltage(ciChunk.voltage);
      measurement.setTempMin(ciChunk.powerLevel);
      measurement.setTempMax(ciChunk.tempCelsius);
      MeasurementFields<DT> loggerMeasurement = measurement.getNbiotLoggerMeasurement();
      if (loggerMeasurement == null) {
          // A measurement without logger fields makes the whole import step fail, after the
          // repository has been notified.
          measurementRepository.getTimeline();
          throw new NullPointerException();
      }
      loggerMeasurement.setUnitType(new SortableVersion(ciChunk.firmwareMajor,ciChunk.firmwareMinor,ReleaseType.NOT_RELEVANT));
      loggerMeasurement.setCycleCount(ciChunk.sampleTime);
      loggerMeasurement.setMaxSteps(ciChunk.cellIdLow);
      loggerMeasurement.setWindowSize(ciChunk.versionBits);
      loggerMeasurement.setMinSteps(ciChunk.cellPriority);
      loggerMeasurement.setBandCode(ciChunk.signalValue);
      loggerMeasurement.setPulseCode(ciChunk.noiseLevel);
      loggerMeasurement.setChannelCode(ciChunk.qualityLevel);
      loggerMeasurement.setStatusCode(ciChunk.flagByte);
      loggerMeasurement.setPrecisionValue(ciChunk.sampleValue);
      loggerMeasurement.setTimeoutValue(ciChunk.negatedLevel);
      // -0x80 marks "no value" and is stored as null.
      loggerMeasurement.setLimitValue(ciChunk.legacyLevel== -0x80 ? null : ciChunk.legacyLevel);

      // Cell sync information:
      CellInfoChunk.SyncInfo gpsInfo = ciChunk.syncInfo;
      if (gpsInfo != null) {
        loggerMeasurement.setOptionalCount(gpsInfo.cellId);
        if (gpsInfo.isTimeAvailable()) {
          loggerMeasurement.setTimestampMillis(gpsInfo.getTotalNetworkTime());
        }
        loggerMeasurement.setChannelIndex(gpsInfo.earfcn);
        loggerMeasurement.setSignalCode(gpsInfo.pci);
        loggerMeasurement.setFlagByte(gpsInfo.pciState);
      }
      loggerMeasurement.setCellNumber(ciChunk.cellNumber);

      loggerMeasurement.setMeasurementValue(ciChunk.targetData);
      loggerMeasurement.setModeValue(ciChunk.pciCount);
      loggerMeasurement.setRetryCount(ciChunk.extraCount);
      loggerMeasurement.setStepSize(ciChunk.timingAdvance);
      loggerMeasurement.setCounter(ciChunk.syncFlagsLow);
      loggerMeasurement.setEnabled(ciChunk.syncFlagA);
      loggerMeasurement.setFlagEnabled(ciChunk.syncFlagB);
    }
  }

  /**
   * Applies the histogram measurementIndex-th histogram entry in normalized form to the
   * measurement (if index is out of bounds, this does nothing and returns null).
   * In addition, this method also records the extreme values and writes them into the
   * measurement object.
   * <p>
   * "Normalized" means that the biggest histogram value is scaled to histMax and all other histogram
   * values are scaled accordingly. All values are represented by 16 bit unsigned ints with
   * little-endian byte order.
   */
  private byte[] buildMeasurementBytes(int measurementIndex, Histogram<DT, TI> recordingChunk, Measurement2<DT, TI> measurement) {
    byte[] result = null;
    // An index past the histogram list returns null, and the import counter is not advanced.
    if (measurementIndex < recordingChunk.histValues.length) {
      Histogram.HistogramEntry values = recordingChunk.histValues[measurementIndex];
      int histMax = values.histMax;
      result = new byte[2 * values.histBins.length];
      if (histMax != 0) {
        int maxInput = 0;
        for (int i = 0; i < values.histBins.length; ++i) {
          if (values.histBins[i] > maxInput) {
            maxInput = values.histBins[i];
          }
        }

        // Scale the data from maxInput to histMax. Need 16 bit unsigned integers for that.
        for (int i = 0; i < values.histBins.length; ++i) {
          // E.g. bins [2, 5, 10] with histMax 1000 become [200, 500, 1000]. If every bin is 0, the
          // division gives NaN and Math.round returns 0, so the output stays all zeros.
          int v = Math.round(((float) values.histBins[i] * histMax) / maxInput);
          // Low byte first, matching the little-endian layout that applyDecibelRange reads.
          result[2 * i] = (byte)(v & 0xff);
          result[2 * i + 1] = (byte)((v >> 8) & 0xff);
        }
        // set min and max values:
        applyDecibelRange(measurement, result);
      } else {
        // histMax=0 means, there is no signal. If so, fill up the data array with zeros.
        Arrays.fill(result, (byte) 0);
        measurement.setLowestDecibel(0f);
        measurement.setPeakDecibel(0f);
      }
      context.countHistogram();
    }
    return result;
  }


  private void applyCorrelation(int valuesIndex, DayValues<DT, TI> correlationChunks, Measurement2<DT, TI> measurement) {
    if (valuesIndex < correlationChunks.samples.length) {
      DayValues.Sample entry = correlationChunks.samples[valuesIndex];
      measurement.setAmpLevel(entry.ampLevel);
      measurement.setBattVoltage(entry.battVoltage);
      measurement.setTempMin(entry.minTemperature);
      measurement.setTempMax(entry.maxTemperature);
      measurement.setBandwidth(entry.bandWidth);
    }
  }

  private void applyGpsLocation(Measurement2<DT, TI> measurement) {
    measurement.setLat(context.getLhLatitude());
    measurement.setLon(context.getLhLongitude());
    measurement.setGpsQuality(context.getLhElevation());
  }

  private void applyLeakValue(int leakValuesIndex, IntArrayRecord<DT, TI> leakValuesChunk, Measurement2<DT, TI> measurement) {
    if (leakValuesIndex < leakValuesChunk.values.length) {
      measurement.setLeakValue(leakValuesChunk.values[leakValuesIndex]);
    }
  }

  private void applyTransferInfo(Measurement2<DT, TI> measurement) {
    measurement.setTransferUnitType(context.getOuRat());
    measurement.setTransferUnitNo(context.getOuCount());
    measurement.setVersionNo(context.getLhFlags());
    measurement.setTransferTime(context.getOuTime());
    measurement.setUserName(context.getOuString());
  }

  private void applyMeasStopTime(Measurement2<DT, TI> measurement, DT measStartTime, int count, int duration) {
    // E.g. 24 measurements with a duration of 60 put the stop time 1440 duration units after the
    // start. A count of 0 makes the stop time equal the start.
    measurement.setMeasStopTime(database.getArithmetic().addSeconds(measStartTime, count * duration));
  }

  private void applyMeasStart(Measurement2<DT, TI> measurement, @NonNull DT measStartTime, @Nullable Histogram<DT, TI> recordingChunk) {
    measurement.setMeasStartTime(measStartTime);
    // Without a recording chunk, the histogram count is 0 and the stop time collapses to the start
    // time.
    int numberOfMeasurement = recordingChunk == null ? 0 : context.getLdCode();
    int samplingTime = context.getLdSpan();
    applyMeasStopTime(measurement, measStartTime, numberOfMeasurement, samplingTime);
    measurement.setHistMeasCount(numberOfMeasurement);
    measurement.setSamplingTime(samplingTime);
  }

  /**
   * Checks if the new collectTime is after the existing collectTime.
   * If yes, updates the collectTime and returns true, else: false
   */
  private boolean updateCollectTime(NodeDeployment<DT, ?>  loggerDeployment, DT measTime, DT newCollectTime) {
    // Display a warn message and continue
    DT deployTime = loggerDeployment.getDeployTime();
    // This only warns; the measurement is imported anyway.
    if (database.getArithmetic().isBefore(measTime, deployTime)) {
      logger.warn("Importing a measurement at [{}] which is before the deployTime [{}] of loggerDeploymentId [{}].",
          measTime, deployTime,  loggerDeployment.getId());
    }
    DT oldCollectTime = loggerDeployment.getCollectTime();
    // The collect time only ever moves forward. A deployment without a collect time never gets one
    // here.
    if (oldCollectTime != null && database.getArithmetic().isAfter(newCollectTime, oldCollectTime)) {
      logger.debug("Setting collectTime for loggerDeploymentId [{}] to [{}]", loggerDeployment.getId(), newCollectTime);
      loggerDeployment.setCollectTime(newCollectTime);
      return true;
    }
    return false;
  }

  public void importMeasurements(IntArrayRecord<DT, TI> lvChunk,
                                 DayValues<DT, TI> ldChunks,
                                 Histogram<DT, TI> recordingChunks) {
    // Transfer all the required objects from the context, so we don't have to type context.get* all the time...
    DT measTime = context.getLdTime();
    // Without a start time, no day can be assigned, so the whole chunk set is dropped.
    if (measTime == null) {
      logger.warn("Found measurement with startTime=null - skipping this measurement");
      return;
    }
    Project2<DT> importProject = context.getProject();
    NodeDeployment<DT, TI>  loggerDeployment = context.getAuxInfo();
    Device rmu = context.getSecondaryInfo();

    // This code shouldn't get called if there are no deployments, but just to make sure...
    if (loggerDeployment == null) {
      throw new NullPointerException("Logger deployment is null");
    }

    int numberOfMeasurements = countMeasurements(lvChunk, ldChunks, recordingChunks, context.getItChunk());

    if (numberOfMeasurements == 0) {
      return;
    }
    // Make sure the measurement range includes these measurements.
    PackedDateTimeAdapter.DateTimeOrdering<DT> arithmetics = database.getArithmetic();
    // measTime is the newest day and entry i belongs to measTime minus i days. E.g. 3 measurements
    // ending on day D span D-2..D.
    DT createTime = arithmetics.subtractDays(measTime, numberOfMeasurements - 1);
    context.extendMeasurementRange(createTime);
    context.extendMeasurementRange(measTime);
    // The oldest day is checked against the deploy time, and the newest day becomes the candidate
    // collect time.
    if (updateCollectTime(loggerDeployment, createTime, measTime)) {
      context.getSource().getSeriesDao().saveDeployment(loggerDeployment);
    }

    deploymentImporter.relinkDeployments(loggerDeployment);

    for (int meas = 0; meas < numberOfMeasurements; ++meas) {
      DT now = database.now();
      // Anything more than two days ahead of now is skipped.
      if (arithmetics.isAfter(measTime, arithmetics.addDays(now, 2))) {
        logger.warn("Measurement time [{}] for logger# [{}] in project [{}] is in the future. Skipping import!",
            measTime, rmu.getSerialNo(), importProject.getName());
        // Skipped entries still step back one day, so later indices stay aligned with their days.
        measTime = arithmetics.subtractDays(measTime, 1);

      } else if (arithmetics.isBefore(measTime, arithmetics.subtractYears(now, 2))
          && context.getProject().isSuppressPelriRoOlderThanTwoYears()) {
        logger.warn("Measurement time [{}] for logger# [{}] in project [{}] is more than two years old. Skipping import!",
            measTime, rmu.getSerialNo(), importProject.getName());
        measTime = arithmetics.subtractDays(measTime, 1);

      } else {
        DT lastCalculation = importProject.getLastCalculationRun();
        if (lastCalculation != null
            && arithmetics.isBefore(measTime, lastCalculation) && arithmetics.isAfter(measTime, arithmetics.subtractDays(lastCalculation,31))) {
          // set back last calculation run time for the project if the current measurements day is before the set date
          logger.info("Measurement time [{}] for logger# [{}] in project [{}] is before the last calculation run [{}]. Setting back last calculation run time for project.", measTime,
              rmu.getSerialNo(),
              importProject.getName(), lastCalculation);
          importProject.setLastCalculationRun(measTime);
          projectRepository.updateProject(importProject);
        }
        // Look for an existing measurement of the deployment on the same day.
        Measurement2<DT, TI> measurement = findMeasurement(loggerDeployment, measTime);
        if (measurement == null) {
          measurement = measurementRepository.createMeasurement(importProject);
        }
        applyTransferInfo(measurement);
        applyGpsLocation(measurement);
        // The read time is refreshed on every import, also when an existing measurement is
        // overwritten.
        measurement.setReadTime(database.now());

        applyMeasStart(measurement, measTime, recordingChunks);
        if (lvChunk != null) {
          applyLeakValue(meas, lvChunk, measurement);
        }
        if (ldChunks != null) {
          applyCorrelation(meas, ldChunks, measurement);
        }
        applyLoggerMeasurement(measurement);

        byte[] recordingDataBytes = null;
        if (recordingChunks != null) {
          recordingDataBytes = buildMeasurementBytes(meas, recordingChunks, measurement);
        }

        measurement.setDeployment(loggerDeployment);
        measurement.setRepeaterDeployment(context.getExtraInfo());
        measurement.setAlphaDeployment(context.getTertiaryInfo());
        measurement.setRssi(context.getLhSpan());

        // The blob is null when no recording chunk or histogram entry exists for this index.
        measurementRepository.writeBlob(measurement, recordingDataBytes);
        context.countNoiseLevel();
        // Index 0 is the newest day, so it is the one reported as the latest measurement.
        if (meas==0) {
          context.setNrInfo(measurement);
        }
        measTime = arithmetics.subtractDays(measTime, 1); // 1 day for next measurement
      }
    }
  }
}
