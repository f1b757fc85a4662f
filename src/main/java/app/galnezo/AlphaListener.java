/*
 * Declares the callback interface through which listeners receive event objects (AlphaStateEvent,
 * CommSettingsEvent, LogListEvent and others) or plain signals (start, stop, timeout, reset,
 * done). It extends EventListener and has no default methods, so an implementer must supply a body
 * for every callback, even ones it ignores.
 */
package app.galnezo;

import java.util.EventListener;

public interface AlphaListener extends EventListener
{
    void onLoggerInfo(LoggerInfoEvent event);

    void onResponse(ResponseEvent event);

    void onSync(SyncEvent event);

    void onLinkStatus(LinkStatusEvent event);

    void onVersion(VersionEvent event);

    void onProgress(ProgressEvent event);

    void onChannelData(ChannelDataEvent event);

    void onNotification(NotificationEvent event);

    void onAlphaState(AlphaStateEvent event);

    void onConnectionTest(ConnectionTestEvent event);

    void onLoggerEvent(LoggerEvent event);

    void onStart();

    void onAlphaStatus(AlphaStatusEvent event);

    void onStop();

    void onReceive(ReceiveEvent event);

    void onSettings(CommSettingsEvent event);

    void onParameter(ParameterEvent event);

    void onTimeout();

    void onSyncData(SyncDataEvent event);

    void onProfile(ProfileEvent event);

    void onConnectionState(ConnectionStateEvent event);

    void onReset();
    void onLogList(LogListEvent event);

    void onDone();
}
