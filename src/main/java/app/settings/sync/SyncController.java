/*
 * Receives messages from a bound galnezo service and turns its sync events into status text and
 * per-logger results for a StatusListener. Connecting to the service registers a messenger, builds
 * a link pattern from the stored preference, and then starts a sync for LIST or REACHABLE, or
 * connects directly for CONNECT_GALNEZO. startSync resets the logger list, the pending set and the
 * progress counter before the service runs. handleSyncProgress then uses the searched and found
 * ids to decide, on each LOGGER_FINISHED, whether the finished logger counts as read and leaves
 * the pending set.
 */
package app.settings.sync;

import android.content.ComponentName;
import android.content.Context;
import android.os.IBinder;
import android.os.Message;

import app.galnezo.MeasurementStatus;
import app.galnezo.ReceiveEvent;
import app.galnezo.SyncEvent;
import app.data.export.MeasurementConverter;
import app.operating.AreaRecord;
import app.resources2.StringResources;
import app.selection.SelectionManager;
import app.sensor.deployment.device.Measurement2;

import eu.alvavan.common.android.io.bluetooth.GalnezoService;
import eu.alvavan.common.android.io.bluetooth.SearchMode;
import eu.alvavan.common.android.io.bluetooth.SyncException;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class SyncController extends BaseGalnezoHandler {
  /**
   * Full logger list of the current sync; its length is the total shown in progress text.
   */
  private int[] loggerIds;
  /**
   * Ids not yet read successfully. Filled by startSync, shrunk on each successful LOGGER_FINISHED,
   * and stored as "not reached" when the sync finishes.
   */
  private Set<Integer> pendingLoggerIds = new HashSet<>();
  /**
   * -1 means no search is active, -2 means a REACHABLE search with no specific logger, and any
   * other value is the id named by the last SEARCHSPECIFIC event.
   */
  private int searchedLoggerId = -1;
  /**
   * Id from the last FOUND event, or -1 after each LOGGER_FINISHED and SYNC_FINISHED.
   */
  private int foundLoggerId = -1;
  private boolean programming;
  private boolean singleProgram;
  /**
   * Counts SEARCHSPECIFIC events since the last startSync and feeds getProgressSuffix.
   */
  private int progressCount = 0;
  /**
   * Set by the constructor and replaced by startSync; decides what onGalnezoConnected starts.
   */
  private ConnectionType syncMode;

  public SyncController(final ConnectionType mode, final Context context, final StatusListener listener) {
    super(context, listener);
    syncMode = mode;
  }

  /**
   * Shows the logger being worked on as done+1 out of total. With 5 loggers and 2 pending the
   * result is (5-2+1) = "4/5"; once the pending set is empty it shows "5/5".
   */
  private String getProgressText() {
    if (pendingLoggerIds.isEmpty())
      return loggerIds.length + "/" + loggerIds.length;
    else
      return (loggerIds.length - pendingLoggerIds.size() + 1) + "/" + loggerIds.length;
  }

  /**
   * Only LIST and REACHABLE have a galnezo mode. Every other type, such as CONNECT_GALNEZO, maps
   * to null.
   */
  private SearchMode toGalnezoMode(final ConnectionType type) {
    switch (type) {
      case LIST:
        return SearchMode.LIST;
      case REACHABLE:
        return SearchMode.REACHABLE;
      default:
        return null;
    }
  }

  /**
   * Uses the current deployment of the logger in the selected project, or else the latest one, and
   * does nothing if neither exists or the deployment has no measurement.
   */
  private void updateMeasurementStart(final int loggerId) {
    AreaRecord dep = SelectionManager.getInstance().getTimelineStats().findCurrentDeploymentForProjectAndSerialNo(SelectionManager.getInstance().getProjectId(), loggerId);
    if (dep == null) {
      dep = SelectionManager.getInstance().getTimelineStats().findLatestDeploymentForProjectAndSerialNo(SelectionManager.getInstance().getProjectId(), loggerId);
      if (dep == null)
        return;
    }
    Measurement2<Date> meas = SelectionManager.getInstance().getIntervalStats().getLatestMeasurement(dep.getId());
    if (meas == null)
      return;
    final Date currentStart = SelectionManager.getInstance().getMeasStartTime();
    // Only moves the selected start date forward: a measurement starting before the current
    // selection is ignored, and an unset selection is always replaced.
    if (currentStart == null || meas.getMeasStartTime().after(currentStart)) {
      logger.info("setting new time to CL" + meas.getMeasStartTime());
      SelectionManager.getInstance().setDate(meas.getMeasStartTime());
    }
  }

  private void handleSyncProgress(final SyncEvent event) {
    final MeasurementStatus status = event.getStatus();
    // READINGSOUNDSIGNAL events carry running percentage progress, so they are not logged.
    if (status != MeasurementStatus.READINGSOUNDSIGNAL)
      logger.info("SyncProgress " + status + " result " + event.getOutcome());
    if (listener == null) {
      logger.info("Sync listener is null ");
      return;
    }
    switch (status) {
      case SEARCHREACHABLE:
        getListener().showStatus(getString2(StringResources.Searching_logger) + " " + getProgressText());
        searchedLoggerId = -2;
        break;
      case READING_HISTOGRAM:
        getListener().showStatus(getString2(StringResources.Reading_Histogram) + " " + event.getValue() + "/" + event.getTotal());
        break;
      case LOGGER_FINISHED:
        // A finished logger counts as matched in a REACHABLE search, or when the logger last found
        // is the one being searched. A finish with no FOUND event in between falls to the else
        // branch and is reported as not found.
        if (searchedLoggerId == -2 || searchedLoggerId >= 0 && foundLoggerId >= 0 && searchedLoggerId == foundLoggerId) {
          if (event.getOutcome() == SyncEvent.SyncOutcome.SUCCESSFUL) {
            // Removes the id from the FOUND event, not the id on this event.
            pendingLoggerIds.remove(foundLoggerId);
            getListener().showStatus(getString2(StringResources.Logger) + " " + event.getLoggerId() + " " + getString2(StringResources.read));
          } else
            getListener().showStatus(getString2(StringResources.Logger) + " " + event.getLoggerId() + " " + getString2(StringResources.not_read));
          // resolveStatus can still turn SUCCESS into FAILURE. For example, an event with outcome
          // NOT_FOUND is reported as FAILURE.
          getListener().onStatusChanged(resolveStatus(event, ContactRequest.SUCCESS), event.getLoggerId());
        } else {
          getListener().onStatusChanged(resolveStatus(event, ContactRequest.FAILURE), event.getLoggerId());
          getListener().showStatus(getString2(StringResources.Logger) + " " + event.getLoggerId() + getString2(StringResources.not_found));
        }
        // The -2 marker is kept so that every later logger in a REACHABLE search still matches; a
        // specific search is cleared.
        if (searchedLoggerId != -2)
          searchedLoggerId = -1;
        foundLoggerId = -1;
        break;
      case SYNC_FINISHED:
        logger.info("SYNC Finished");
        // Stores the ids that are still pending and hands the same set to the listener.
        reportNotReached();
        getListener().onDevicesFound(pendingLoggerIds);
        getListener().showStatus(programming ? getString2(StringResources.Programming_loggers_finished) : getString2(StringResources.Reading_loggers_finished));
        searchedLoggerId = -1;
        foundLoggerId = -1;
        break;
      case DATA_AVAILABLE:
        updateMeasurementStart(event.getLoggerId());
        logger.info("DATA_AVAILABLE for logger " + event.getLoggerId());
        getListener().onDeviceSelected(event.getLoggerId());
        break;
      case SEARCHSPECIFIC:
        // The counter rises per search event, not per finished logger, so the suffix can lead the
        // "done" count from getProgressText.
        progressCount++;
        searchedLoggerId = event.getLoggerId();
        getListener().onStatusChanged(resolveStatus(event, ContactRequest.PROGRESS), event.getLoggerId());
        getListener().showStatus(getString2(StringResources.Searching_logger) + " " + event.getLoggerId() + getProgressSuffix());
        break;
      case READINGSOUNDSIGNAL:
        getListener().onUpdateProgress(event.getValue() + "%", event.getLoggerId());
        getListener().showStatus(getString2(StringResources.Reading_Correlation) + " " + event.getValue() + "%");
        break;
      case FOUND:
        getListener().onStatusChanged(resolveStatus(event, ContactRequest.FOUND), event.getLoggerId());
        String msg = getString2(StringResources.found) + " " + event.getLoggerId();
        // A non-negative value is appended in parentheses, for example "found 12 (3)".
        if (event.getValue() >= 0)
          msg = getString2(StringResources.found) + " " + event.getLoggerId() + " (" + event.getValue() + ")";
        foundLoggerId = event.getLoggerId();
        getListener().showStatus(msg);
        break;
      case WAKEUP:
        // Reported against the first id of the sync list.
        getListener().onStatusChanged(ContactRequest.WAKEUP, loggerIds[0]);
        getListener().onWakeup(event.getValue());
        break;
      case WAITING_FOR_PREVIOUS_SYNC_TO_END:
        getListener().showStatus(getString2(StringResources.Preparing_Sync));
    }
  }

  /**
   * The ids go into a set, so duplicates collapse. For {4, 4, 7} the pending size is 2 while
   * loggerIds has 3 entries, and getProgressText gives "2/3" before anything is read.
   */
  private void setPendingLoggerIds(int[] loggerIds) {
    pendingLoggerIds.clear();
    for (final int length : loggerIds) {
      pendingLoggerIds.add(length);
    }
  }

  private StatusListener getListener() {
    return ((StatusListener) listener);
  }

  /**
   * ERROR_WHILE_SYNCHRONIZING and NOT_FOUND always give FAILURE, and IN_PROGRESS and SUCCESSFUL
   * give the caller's mode. Any other outcome gives PROGRESS.
   */
  private ContactRequest resolveStatus(final SyncEvent event, final ContactRequest mode) {
    switch (event.getOutcome()) {
      case ERROR_WHILE_SYNCHRONIZING:
      case NOT_FOUND:
        return ContactRequest.FAILURE;
      case IN_PROGRESS:
      case SUCCESSFUL:
        return mode;
      default:
        return ContactRequest.PROGRESS;
    }
  }

  private String getString2(int stringRes) {
    return getContext().getResources().getString(stringRes);
  }

  /**
   * For example " (2/5)" after the second search in a 5-logger sync. It is empty before the first
   * startSync.
   */
  private String getProgressSuffix() {
    if (loggerIds != null)
      return " (" + progressCount + "/" + loggerIds.length + ")";
    else
      return "";
  }

  /**
   * Writes the pending ids as one joined string under the project key "loggerIds.not.reached".
   */
  public void reportNotReached() {
    if (pendingLoggerIds != null) {
      String s = MeasurementConverter.join(pendingLoggerIds);
      SelectionManager.getInstance().storeProjectValue("loggerIds.not.reached", s);
    }
  }

  public void bindGalnezoService() {
    startGalnezoService(GalnezoService.class);
  }

  /**
   * Does nothing when the service is not bound. State is replaced before the service starts, so
   * its events refer to the new list. A SyncException is only logged, and the new state stays
   * in place.
   */
  void startSync(final int projectId, final ConnectionType syncMode, final int[] loggerIds, final String pattern, final boolean programming, final boolean isSingleProgram) {
    if (getService() != null) {
      try {
        this.syncMode = syncMode;
        this.loggerIds = loggerIds;
        setPendingLoggerIds(loggerIds);
        progressCount = 0;
        // toGalnezoMode yields null for any type other than LIST and REACHABLE.
        getService().startSync(projectId, toGalnezoMode(this.syncMode), loggerIds, pattern, programming, isSingleProgram);
        logger.info("started synchronization mode {} over galnezo {} for only program {}", this.syncMode, pattern, programming);
      } catch (SyncException ex) {
        logger.error(ex.toString());
      }
    }
  }

  @Override
  protected void handleMessage2(final Message msg) {
    // message codes sent by the galnezo service
    switch (msg.what) {
      // Code 3 carries a SyncEvent and code 7 a ReceiveEvent in msg.obj. Code 1 is passed as the
      // whole message, and any other code goes to the base handler.
      case 3:
        handleSyncProgress((SyncEvent) msg.obj);
        break;
      case 1:
        handleLinkStatus(msg);
        break;
      case 7:
        handleDeviceData((ReceiveEvent) msg.obj);
        break;
      default:
        super.handleMessage2(msg);
    }
  }

  @Override
  protected void onGalnezoConnected(ComponentName name, IBinder service) {
    logger.info("onServiceConnected");
    setService(((GalnezoService.LocalBinder) service).getService());
    if (getService() != null)
      getService().registerMessenger(replyMessenger == null ? messenger : replyMessenger);
    String linkPref = MeasurementConverter.getLinkPref(getContext());
    // Without a stored galnezo preference, no sync or connect is started.
    if (linkPref == null) {
      logger.error("no galneZoPattern found");
      return;
    }
    String galneZoPattern = MeasurementConverter.buildLinkPattern(getContext(), linkPref);
    switch (syncMode) {
      case LIST:
      case REACHABLE:
        // Without a prior list, an empty array is sent, so pending and progress start from zero
        // loggers. Modes other than the three handled here start nothing.
        startSync(SelectionManager.getInstance().getProjectId(), syncMode, loggerIds != null ? loggerIds : new int[0], galneZoPattern, programming, singleProgram);
        break;
      case CONNECT_GALNEZO:
        connectGalnezo();
        break;
    }
  }

}
