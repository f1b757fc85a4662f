/*
 * ListenerAdapter implements AlphaListener with every callback left as an empty body, so a
 * subclass can override only the events it cares about. Each of the 24 callbacks does nothing
 * here, so events a subclass doesn't override are silently dropped.
 */
package app.galnezo;

public class ListenerAdapter implements AlphaListener {

    @Override
    public void onLoggerInfo(LoggerInfoEvent evt) {
    }

    @Override
    public void onResponse(ResponseEvent evt) {
    }

    @Override
    public void onSync(SyncEvent evt) {
    }

    @Override
    public void onLinkStatus(LinkStatusEvent evt) {
    }

    @Override
    public void onVersion(VersionEvent evt) {
    }

    /**
     * A ProgressEvent's percent is negative when the operation has no percentage.
     */
    @Override
    public void onProgress(ProgressEvent evt) {
    }

    @Override
    public void onChannelData(ChannelDataEvent evt) {
    }

    @Override
    public void onNotification(NotificationEvent evt) {
    }

    @Override
    public void onAlphaState(AlphaStateEvent evt) {
    }

    /**
     * The event's getTest() returns the ConnectionTest with its state, quality, remote RSSI and
     * progress.
     */
    @Override
    public void onConnectionTest(ConnectionTestEvent evt) {
    }

    @Override
    public void onLoggerEvent(LoggerEvent evt) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onAlphaStatus(AlphaStatusEvent evt) {
    }

    @Override
    public void onStop() {
    }

    /**
     * The event's timestamp comes from its timeNow argument, not its startTime.
     */
    @Override
    public void onReceive(ReceiveEvent evt) {
    }

    @Override
    public void onSettings(CommSettingsEvent evt) {
    }

    @Override
    public void onParameter(ParameterEvent evt) {
    }

    @Override
    public void onTimeout() {
    }

    @Override
    public void onSyncData(SyncDataEvent evt) {
    }

    @Override
    public void onProfile(ProfileEvent evt) {
    }

    @Override
    public void onConnectionState(ConnectionStateEvent evt) {
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onLogList(LogListEvent evt) {
    }

    @Override
    public void onDone() {
    }
}
