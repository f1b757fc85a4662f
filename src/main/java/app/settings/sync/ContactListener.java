package app.settings.sync;

import app.galnezo.AlphaState;
import app.galnezo.CommSettings;
import app.galnezo.ConnectionTestEvent;
import app.galnezo.LogItemList;
import app.galnezo.LogTimeTable;
import app.galnezo.LoggerInfo;
import app.galnezo.ProgressEvent;
import app.galnezo.SatelliteStatus;

/**
 * ContactController casts its listener to this type. Every listener given to it must implement
 * these callbacks as well as ClientListener, and they run on the handler's Looper thread.
 */
public interface ContactListener extends ClientListener {

    /**
     * Called for message 19 with the ProfileEvent payload.
     */
    void onGpsState(SatelliteStatus gpsState);

    /**
     * Callback when an Alpha device entered installation mode.
     */
    void onAlphaInstallationMode();

    /**
     * Callback when Alpha sends logs.
     *
     * @param LogItemList log items.
     */
    void onLogFileReceived(LogItemList LogItemList);

    /**
     * Called for message 13 without any payload.
     */
    void onTestEmailSent();

    /**
     * Callback when Alpha sends modem init values.
     *
     * @param modemInitEvent received modem init table instance.
     */
    void onModemInit(LogTimeTable modemInitEvent);

    /**
     * Callback when Alpha antenna search has started.
     */
    void onAntennaSearchStarted();

    /**
     * Callback when an Alpha device could not be reached.
     */
    void onAlphaNotReached();

    /**
     * Callback when Alpha sends settings.
     *
     * @param settingsEvent received settings
     */
    void onSettingsReceived(CommSettings settingsEvent);

    /**
     * Callback after settings transfer complete.
     */
    void onSettingsTransferred();

    /**
     * Callback when receiving Alpha state complete.
     *
     * @param alphaState galnezo event
     */
    void onAlphaState(AlphaState alphaState);

    /**
     * Callback with a connection test result.
     *
     * @param statusEvent galnezo event
     */
    void onConnectionTest(ConnectionTestEvent statusEvent);

    /**
     * Callback when receiving logger or repeater state.
     *
     * @param loggerStateEvent galnezo event
     */
    void onLoggerState(LoggerInfo loggerStateEvent);

    /**
     * Callback for firmware update progress.
     *
     * @param progressEvent galnezo event
     */
    void onFirmwareProgress(ProgressEvent progressEvent);

}
