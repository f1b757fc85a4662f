/*
 * Builds a JSON string of filter bands for signal-pair correlations in a date range. Callers set a
 * project id, and optionally a device id, through the chained setters and then call toJson. It
 * looks up the correlations, fetches each one's first sound signal for its start time, and
 * collects the filter bands of the pair's two logger deployments at that time. Each band is
 * written by filterBandToJson, which nests both deployments via loggerDeploymentToJson. JSON
 * errors are logged and leave a partial object, while missing database entries raise
 * NullPointerException.
 */
package app.filterband.json;

import app.db.repo.Database;
import app.device.LedColor;
import app.model.filter.Filter2;
import app.sensor.deployment.device.Deployment;
import app.sensor.deployment.device.Device;
import app.sensor.deployment.device.node.NodeDeployment;
import app.sensor.deployment.device.node.NodeDevice;
import app.sensor.deployment.device.node.geometry.SignalPair;
import datetime.DateFormats;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import measurement.signal.SignalMeasurement;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterBandJson {
  /**
   * Key names of the output JSON; renaming one changes the format read by whoever consumes the
   * string.
   */
  private static final String LOGGER_DEPLOYMENT_1_JSON_KEY = "loggerDeployment1";
  private static final String LOGGER_DEPLOYMENT_2_JSON_KEY = "loggerDeployment2";
  private static final String CORRELATION_START_TIME = "correlationStartTime";
  private static final String TYPE_JSON_KEY = "filter type";
  private static final String MIN_FREQUENCY_JSON_KEY = "minFreq_Hz";
  private static final String MAX_FREQUENCY_JSON_KEY = "maxFreq_Hz";
  private static final String SPECTRUM_INDEX_JSON_KEY = "spectrumIndex";
  private static final String IS_ACTIVE_JSON_KEY = "isActive";
  private static final String SERIAL_NUMBER_JSON_KEY = "serialno";
  private static final String COLOR_JSON_KEY = "color";
  private static final String DEPLOYMENT_TIME_JSON_KEY = "deployTime";
  private static final String FILTER_BAND_ARRAY_JSON_KEY = "filterbands";

  private Logger logger = LoggerFactory.getLogger(FilterBandJson.class);
  /**
   * Selects the database through Database.forId and is required, since validateDates rejects a
   * null value. It also serves as the project filter when deviceId is null.
   */
  private Integer projectId;
  /**
   * Optional; when set, correlations are looked up by device instead of by project.
   */
  private Integer deviceId;

  private JSONObject filterBandToJson(final Filter2<?> filterBand, final SignalPair<?> correlation) {
    JSONObject result = new JSONObject();
    // Fields written before a JSONException stay in the returned object, so a failure midway
    // yields a partial entry rather than an error.
    try {
      // Both logger deployments are nested as objects, each with serial number, color and
      // deployment time.
      result.put(LOGGER_DEPLOYMENT_1_JSON_KEY, loggerDeploymentToJson(correlation.getLoggerDeploymentId1()));
      result.put(LOGGER_DEPLOYMENT_2_JSON_KEY, loggerDeploymentToJson(correlation.getLoggerDeploymentId2()));
      final Integer soundSignalId1 = correlation.getSoundSignal1().getId();
      if (soundSignalId1 == null) {
        throw new NullPointerException("Correlation returned null sould signal 1: " + correlation);
      }

      // This repeats the sound signal lookup done in toJson so the entry can carry the measurement
      // start time.
      final SignalMeasurement soundSignal1 = Database.forId(projectId).getTimelineDao().findSeries(soundSignalId1);
      if (soundSignal1 == null) {
        throw new NullPointerException("No sound signal found for id=" + soundSignalId1);
      }
      result.put(CORRELATION_START_TIME, DateFormats.dateTimeFormat().format(soundSignal1.getMeasStartTime()));
      result.put(TYPE_JSON_KEY, filterBand.getFilterType().name());
      result.put(MIN_FREQUENCY_JSON_KEY, filterBand.getMinBoundary_Hz());
      result.put(MAX_FREQUENCY_JSON_KEY, filterBand.getMaxBoundary_Hz());
      result.put(SPECTRUM_INDEX_JSON_KEY, filterBand.getSpectrumIndex());
      // The active flag is written as 1 or 0 rather than as a JSON boolean.
      result.put(IS_ACTIVE_JSON_KEY, filterBand.isActive() ? 1 : 0);
    } catch (JSONException e) {
      logger.error("Error converting filter band to JSON :" + ExceptionUtils.getStackTrace(e));
    }
    return result;
  }

  private JSONObject loggerDeploymentToJson(int loggerDeploymentId) {
    // The casts require a node deployment here and a node device below; any other subclass raises
    // ClassCastException.
    final Deployment loggerDeployment = (NodeDeployment) Database.forId(projectId).getSeriesDao().getDeployment(loggerDeploymentId);
    if (loggerDeployment == null) {
      throw new NullPointerException("logger deployment not found, id=" + loggerDeploymentId);
    }
    JSONObject loggerDeploymentJson = new JSONObject();
    try {
      final Device device = (NodeDevice) loggerDeployment.getDevice();
      loggerDeploymentJson.put(SERIAL_NUMBER_JSON_KEY, device.getSerialNo());
      // A device without a color is written as LedColor.UNDEFINED, so the color key is present in
      // every deployment object.
      loggerDeploymentJson.put(COLOR_JSON_KEY, (device.getDeviceColor() != null ? device.getDeviceColor() : LedColor.UNDEFINED).toString());
      loggerDeploymentJson.put(DEPLOYMENT_TIME_JSON_KEY, DateFormats.dateTimeFormat().format(loggerDeployment.getDeployTime()));
    } catch (JSONException e) {
      logger.error("Error converting logger deployment to JSON :" + ExceptionUtils.getStackTrace(e));
    }
    return loggerDeploymentJson;
  }

  private void validateDates(Date... dates) {
    // A null project id, a null array and an empty array all fail with the same message.
    if ((projectId == null) || (dates == null) || (dates.length == 0)) {
      logger.error("project or start or end date cannot be null");
      throw new IllegalArgumentException("project or start or end date cannot be null");
    }
    // Only the first and last dates are compared: toJson(a, b, c) checks a against c and ignores
    // b, and a single date is compared with itself and passes.
    if (dates[0].after(dates[dates.length - 1])) {
      logger.error("start date cannot be after end date");
      throw new IllegalArgumentException("start date cannot be after end date");
    }
  }

  public String toJson(Date... dates) {
    validateDates(dates);

    final Date filterTimeFrom = dates[0];
    final Date tmpDate = dates[dates.length - 1];
    if (tmpDate == null) {
      throw new NullPointerException("\"dates\" parameter contains null as last element");
    }
    // The last date is passed to DateFormats.addDays with 1, and the result is the upper bound for
    // both correlation queries.
    final Date filterTimeTo = DateFormats.addDays(tmpDate, 1);

    List<? extends SignalPair<?>> correlations;
    if (deviceId != null) { // device specified
      correlations = Database.forId(projectId).getQueryDao().findCorrelationsForDevice(deviceId, filterTimeFrom, filterTimeTo);
    } else { // project available
      correlations = Database.forId(projectId).getQueryDao().findCorrelationsForProjectInTimeSlot(projectId, filterTimeFrom, filterTimeTo);
    }
    logger.info("Building JSON file for all the filter bands between " + filterTimeFrom.toString() + " - " + filterTimeTo.toString());
    // With no correlations the loop is skipped and the result is {"filterbands":[]}.
    JSONObject filterBandArrayJson = new JSONObject();
    JSONArray filterBandArray = new JSONArray();
    for (SignalPair<?> correlation : correlations) {
      final Integer soundSignalId1 = correlation.getSoundSignal1().getId();
      if (soundSignalId1 == null) {
        throw new NullPointerException("Correlation returned null sould signal 1: " + correlation);
      }

      final SignalMeasurement soundSignal1 = Database.forId(projectId).getTimelineDao().findSeries(soundSignalId1);
      if (soundSignal1 == null) {
        throw new NullPointerException("No sound signal found for id=" + soundSignalId1);
      }
      // The filter bands are those of the pair's two logger deployments at sound signal 1's start
      // time; each band adds one entry to the array.
      List<? extends Filter2<?>> filterBands = Database.forId(projectId).getQueryDao().findFilterBandsForLoggerDeploymentsAndDate(
              correlation.getLoggerDeploymentId1(),
              correlation.getLoggerDeploymentId2(),
              soundSignal1.getMeasStartTime());
      for (Filter2<?> filterBand : filterBands) {
        filterBandArray.put(filterBandToJson(filterBand, correlation));
      }
    }
    try {
      // If adding the array fails, the error is logged and the string of the still-empty object is
      // returned.
      filterBandArrayJson.put(FILTER_BAND_ARRAY_JSON_KEY, filterBandArray);
    } catch (JSONException e) {
      logger.error("Error converting filter band array to JSON :" + ExceptionUtils.getStackTrace(e));
    }
    return filterBandArrayJson.toString();
  }

  /**
   * Both setters return this so they can be chained before toJson.
   */
  public FilterBandJson setDeviceId(Integer deviceId) {
    this.deviceId = deviceId;
    return this;
  }

  public FilterBandJson setProjectId(Integer projectId) {
    this.projectId = projectId;
    return this;
  }
}
