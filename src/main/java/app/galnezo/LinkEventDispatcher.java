/*
 * Fans link results out as events: each on... method wraps its arguments in the matching event
 * object and calls one method on every listener in registration order. Listeners added with
 * addListener get every event; those added with addRecordListener get only logger data, so one
 * object added to both lists receives that data twice. Four methods pass on no event object:
 * settings written, address set, measure started and remote error call onStart, onStop, onDone and
 * onReset.
 */
package app.galnezo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Turns the results of ZonescanCommunication into events for the registered AlphaListeners.
 * Record listeners get the data read from loggers only. The level and sound stream, raw
 * calibration data and compatibility warnings have no listener method and go nowhere.
 */
public class LinkEventDispatcher {
    /**
     * Copy-on-write lists let a callback add or remove listeners during a dispatch, since each
     * forEach walks the list as it was when the dispatch began; registration from other threads
     * needs no extra lock.
     */
    private final List<AlphaListener> listeners = new CopyOnWriteArrayList<>();
    private final List<AlphaListener> recordListeners = new CopyOnWriteArrayList<>();

    public void addListener(AlphaListener listener) {
        // A listener added twice is called twice for each event.
        listeners.add(listener);
    }

    public void addRecordListener(AlphaListener listener) {
        recordListeners.add(listener);
    }

    public void removeListener(AlphaListener listener) {
        listeners.remove(listener);
        // Removing from both lists lets one call undo addListener and addRecordListener alike.
        recordListeners.remove(listener);
    }

    public void onConnectionState(Object source, ConnState state, String info) {
        ConnectionStateEvent event = new ConnectionStateEvent(source, state, info);
        listeners.forEach(l -> l.onConnectionState(event));
    }

    public void onLoggerStatus(Object source, LoggerInfo info) {
        LoggerInfoEvent event = new LoggerInfoEvent(source, info);
        listeners.forEach(l -> l.onLoggerInfo(event));
    }

    public void onSyncProgress(Object source, MeasurementStatus status, int loggerId, int value, int total) {
        // Progress goes out as a finished event with outcome IN_PROGRESS, so listeners tell the
        // two apart by the outcome alone.
        onLoggerFinished(source, status, loggerId, value, total, SyncEvent.SyncOutcome.IN_PROGRESS);
    }

    public void onLoggerFinished(Object source, MeasurementStatus status, int loggerId, int value, int total,
                                 SyncEvent.SyncOutcome outcome) {
        SyncEvent event = new SyncEvent(source, status, loggerId, value, total, outcome);
        listeners.forEach(l -> l.onSync(event));
    }

    public void onLoggerData(Object source, int loggerId, DailyRecord[] records, DataHeader header, LoggerInfo info) {
        SyncDataEvent event = new SyncDataEvent(source, loggerId, records, header, info);
        // Data reaches all general listeners first, then the record listeners.
        listeners.forEach(l -> l.onSyncData(event));
        recordListeners.forEach(l -> l.onSyncData(event));
    }

    public void onUpdateProgress(Object source, FirmwareUpdateStatus status, int percent) {
        ProgressEvent event = new ProgressEvent(source, status, percent);
        listeners.forEach(l -> l.onProgress(event));
    }

    public void onConnectionTest(Object source, ConnectionTest test) {
        ConnectionTestEvent event = new ConnectionTestEvent(source, test);
        listeners.forEach(l -> l.onConnectionTest(event));
    }

    public void onAlphaState(Object source, AlphaState state) {
        AlphaStateEvent event = new AlphaStateEvent(source, state);
        listeners.forEach(l -> l.onAlphaState(event));
    }

    public void onAlphaSettings(Object source, CommSettings settings) {
        CommSettingsEvent event = new CommSettingsEvent(source, settings);
        listeners.forEach(l -> l.onSettings(event));
    }

    public void onSettingsWritten(Object source) {
        listeners.forEach(l -> l.onStart());
    }

    public void onAddressSet(Object source) {
        listeners.forEach(l -> l.onStop());
    }

    /** The reply to wrapped command 9, which the test mail sends. */
    public void onMeasureStarted(Object source) {
        listeners.forEach(l -> l.onDone());
    }

    public void onRemoteError() {
        listeners.forEach(l -> l.onReset());
    }

    public void onLogItems(Object source, LogItemList items) {
        LogListEvent event = new LogListEvent(source, items);
        listeners.forEach(l -> l.onLogList(event));
    }

    /** A wrapped-command reply with no handler of its own, by command number. */
    public void onUnhandledReply(Object source, int command, int[] data, int status) {
        // A null data array is reported with length 0.
        ChannelDataEvent event = new ChannelDataEvent(source, command, data, data == null ? 0 : data.length);
        listeners.forEach(l -> l.onChannelData(event));
    }

    public void onSatelliteStatus(Object source, SatelliteStatus status) {
        ProfileEvent event = new ProfileEvent(source, status);
        listeners.forEach(l -> l.onProfile(event));
    }

    public void onCalibration(Object source, Calibration calibration) {
        AlphaStatusEvent event = new AlphaStatusEvent(source, calibration);
        listeners.forEach(l -> l.onAlphaStatus(event));
    }

    public void onNotification(Object source, Message2 message) {
        NotificationEvent event = new NotificationEvent(source);
        listeners.forEach(l -> l.onNotification(event));
    }

    public void onVersion(Object source, int loggerNumber, int version, int result, int status, int modelType,
                          int isBusy) {
        VersionEvent event = new VersionEvent(source, loggerNumber, version, result, status, modelType, isBusy);
        listeners.forEach(l -> l.onVersion(event));
    }

    public void onCounters(Object source, int loggerId, long search, long count, int correlations, int listens) {
        ReceiveEvent event = new ReceiveEvent(source, loggerId, search, count, correlations, listens);
        listeners.forEach(l -> l.onReceive(event));
    }

    public void onLevel(Object source, int level, int index) {
    }

    public void onSound(Object source, int item, int value, int[] samples) {
    }

    public void onSoundFinished() {
    }

    public void onCalibrationData(Object source, int[] data) {
    }

    public void onCompatibilityWarning(Object source, int warning) {
    }
}
