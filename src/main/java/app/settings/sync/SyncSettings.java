/*
 * Holds the timing parameters for a sync: radio window, noise measurement, correlation recording,
 * wakeup and logger lock. The constructor fills fixed defaults, and loadConfig overlays values
 * from the project's stored settings key by key. Any key that is absent keeps the value already
 * held. Times of day are kept as Dates on 1 January 1970 in the default time zone, so only hour
 * and minute carry meaning.
 */
package app.settings.sync;

import app.model.store.Records;
import app.selection.SelectionManager;

import java.util.Calendar;
import java.util.Date;

public class SyncSettings {
  private boolean correlationActive;
  private Date correlationStart;
  private int correlationSampleFactor;
  private int correlationDuration;
  private int correlationPause;
  private int activeInterval;
  private boolean radioWindowEnabled;
  private Date radioWindowStart;
  private Date radioWindowEnd;
  private boolean setLinkTime;
  private boolean noiseEnabled;
  private Date noiseStart;
  private Date noiseEnd;
  private int noiseInterval;
  private int standbyInterval;
  private int correlationTypes;
  private int wakeupDuration;
  private int signalType;
  private int loggerLockMinutes;

  /**
   * Used as the default for both standbyInterval and wakeupDuration. It is a mutable static, so a
   * change affects only instances created afterwards.
   */
  public static int defaultWakeupDuration = 30; // Magic number ahead!

  /**
   * Fixes the date to day 1 of 1970 and zeroes seconds and milliseconds in the default time zone.
   * timeOfDay(18, 0) gives 18:00:00.000 on 1 January 1970.
   */
  private Date timeOfDay(final int hour, final int minute) {
    final Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.YEAR, 1970);
    calendar.set(Calendar.DAY_OF_YEAR, 1);
    calendar.set(Calendar.HOUR_OF_DAY, hour);
    calendar.set(Calendar.MINUTE, minute);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar.getTime();
  }

  /**
   * Each instance starts with the initDefaults values until loadConfig overlays project settings.
   */
  public SyncSettings() {
    org.slf4j.LoggerFactory.getLogger(SyncSettings.class);
    this.initDefaults();
  }

  private void initDefaults() {
    this.radioWindowEnabled = false;
    this.radioWindowStart = this.timeOfDay(18, 0);
    // The default radio window opens at 18:00 and closes one minute later.
    this.radioWindowEnd = this.timeOfDay(18, 1);
    this.activeInterval = 5;
    this.loggerLockMinutes = 3;
    this.standbyInterval = SyncSettings.defaultWakeupDuration;
    this.wakeupDuration = SyncSettings.defaultWakeupDuration;
    this.setLinkTime = false;
    this.noiseEnabled = false;
    this.noiseStart = this.timeOfDay(2, 0);
    this.noiseEnd = this.timeOfDay(4, 0);
    this.noiseInterval = 30;
    this.correlationActive = false;
    this.correlationStart = this.timeOfDay(3, 0);
    this.correlationSampleFactor = 32;
    this.correlationTypes = 1;
    this.correlationDuration = 16;
    // The default pause is 44, so the default recording duration and pause together make 60.
    this.correlationPause = 60 - 16;
    this.signalType = 0;
  }

  public int getCorrelationPause() {
    return this.correlationPause;
  }

  public int getCorrelationTypes() {
    return this.correlationTypes;
  }

  public int getCorrelationDuration() {
    return this.correlationDuration;
  }

  public int getCorrelationSampleFactor() {
    return this.correlationSampleFactor;
  }

  public int getSignalType() {
    return this.signalType;
  }

  public Date getCorrelationStart() {
    return this.correlationStart;
  }

  public int getLoggerLockMinutes() {
    return this.loggerLockMinutes;
  }

  public Date getNoiseEnd() {
    return this.noiseEnd;
  }

  public int getNoiseInterval() {
    return this.noiseInterval;
  }

  public Date getNoiseStart() {
    return this.noiseStart;
  }

  public int getStandbyInterval() {
    return this.standbyInterval;
  }

  public int getActiveInterval() {
    return this.activeInterval;
  }

  public Date getRadioWindowEnd() {
    return this.radioWindowEnd;
  }

  public Date getRadioWindowStart() {
    return this.radioWindowStart;
  }

  public int getWakeupDuration() {
    return this.wakeupDuration;
  }

  public boolean isCorrelationActive() {
    return this.correlationActive;
  }

  public boolean isNoiseEnabled() {
    return this.noiseEnabled;
  }

  public boolean isRadioWindowEnabled() {
    return this.radioWindowEnabled;
  }

  public boolean isSetLinkTime() {
    return this.setLinkTime;
  }

  /**
   * Each value is read as a typed object and cast. A stored value of a different type throws
   * ClassCastException, and a null keeps the current field, which is either the default or a value
   * from an earlier loadConfig call.
   */
  public void loadConfig(int projectId) {
    Records settings = SelectionManager.getInstance().getDataProvider().getRangeDao().getProjectSettings(projectId);
    // The local variables enabled, start, end and interval are reused across keys. Each one is
    // reassigned before it is tested, so no value carries over from the previous key.
    Boolean enabled = (Boolean) settings.getTypedValue("radio_window_enable");
    if (enabled != null)
      this.radioWindowEnabled = enabled;
    Date start = (Date) settings.getTypedValue("radio_operation_starttime");
    if (start != null)
      radioWindowStart = start;
    Date end = (Date) settings.getTypedValue("radio_operation_endtime");
    if (end != null)
      radioWindowEnd = end;
    Integer lock = (Integer) settings.getTypedValue("sync.loggerlock.minutes");
    if (lock != null)
      loggerLockMinutes = lock;
    enabled = (Boolean) settings.getTypedValue("noise_measurement_enable");
    if (enabled != null)
      noiseEnabled = enabled;
    start = (Date) settings.getTypedValue("noise_measurement_starttime");
    if (start != null)
      noiseStart = start;
    end = (Date) settings.getTypedValue("noise_measurement_endtime");
    if (end != null)
      noiseEnd = end;
    Integer interval = (Integer) settings.getTypedValue("noise_measurement_interval");
    if (interval != null)
      noiseInterval = interval;
    // The standby and active intervals come from separate keys, and each one falls back
    // independently.
    interval = (Integer) settings.getTypedValue("sync.radiowindow.interval.standby");
    if (interval != null)
      standbyInterval = interval;
    interval = (Integer) settings.getTypedValue("sync.radiowindow.interval.active");
    if (interval != null)
      activeInterval = interval;
    interval = (Integer) settings.getTypedValue("sync.wakeup.duration");
    if (interval != null)
      wakeupDuration = interval;

    enabled = (Boolean) settings.getTypedValue("sync.correlation.recordingactive");
    if (enabled != null)
      correlationActive = enabled;
    start = (Date) settings.getTypedValue("correlation_start");
    if (start != null)
      correlationStart = start;
    interval = (Integer) settings.getTypedValue("sync.correlation.recordingduration");
    if (interval != null)
      correlationDuration = interval;
    interval = (Integer) settings.getTypedValue("sync.correlation.sampfact");
    if (interval != null)
      correlationSampleFactor = interval;
    interval = (Integer) settings.getTypedValue("correlation_types");
    if (interval != null)
      correlationTypes = interval;
    interval = (Integer) settings.getTypedValue("correlation_pause");
    if (interval != null)
      correlationPause = interval;
    interval = (Integer) settings.getTypedValue("sync.correlation.signal.type");
    if (interval != null)
      signalType = interval;
    // The local variable shadows the field, so the assignment below needs this.
    Boolean setLinkTime = (Boolean) settings.getTypedValue("sync.set.link.time");
    if (setLinkTime != null)
      this.setLinkTime = setLinkTime;
  }
}
