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
 * Every method has an empty body and ignores its arguments, so no listener is notified through
 * this class. ContactController calls the ContactListener methods directly, passing getLogItems()
 * for log files and getPayload() for GPS state. The class has only static members.
 */
public final class ContactEventDispatcher {

    /**
     * Hook for GPS state notifications; does nothing.
     *
     * @param listener listener instance.
     * @param gpsState GPS state instance.
     */
    public static void notifyGpsState(final ContactListener listener, final SatelliteStatus gpsState) {
    }

    /**
     * Hook for installation mode notifications; does nothing.
     *
     * @param listener listener instance.
     */
    public static void notifyAlphaInstallation(final ContactListener listener) {
    }

    /**
     * Hook for device-not-reached notifications; does nothing.
     *
     * @param listener listener instance.
     */
    public static void notifyAlphaNotReached(final ContactListener listener) {
    }

    /**
     * Hook for log file notifications; does nothing.
     *
     * @param listener    listener instance.
     * @param LogItemList log file list instance.
     */
    public static void notifyLogFile(final ContactListener listener, final LogItemList LogItemList) {
    }

    /**
     * Hook for modem init notifications; does nothing.
     *
     * @param listener listener instance.
     * @param timeList modem init values instance.
     */
    public static void notifyModemInit(final ContactListener listener, final LogTimeTable timeList) {
    }

    /**
     * Hook for antenna search notifications; does nothing.
     *
     * @param listener listener instance.
     */
    public static void notifyAntennaSearch(final ContactListener listener) {
    }

    /**
     * Hook for received settings notifications; does nothing.
     *
     * @param listener     listener instance.
     * @param commSettings settings instance.
     */
    public static void notifySettingsReceived(final ContactListener listener, final CommSettings commSettings) {
    }

    /**
     * Hook for settings transfer notifications; does nothing.
     *
     * @param listener listener instance.
     */
    public static void notifySettingsTransferred(final ContactListener listener) {
    }

    /**
     * Hook for alpha state notifications; does nothing.
     *
     * @param listener   listener instance.
     * @param alphaState alphaState instance.
     */
    public static void notifyAlphaState(final ContactListener listener, final AlphaState alphaState) {
    }

    /**
     * Hook for test e-mail notifications; does nothing.
     *
     * @param listener listener instance.
     */
    public static void notifyTestEmailSent(final ContactListener listener) {
    }

    /**
     * Hook for connection test notifications; does nothing.
     *
     * @param listener        listener instance.
     * @param connectionEvent connection test event instance.
     */
    public static void notifyConnectionTest(final ContactListener listener, final ConnectionTestEvent connectionEvent) {
    }

    /**
     * Hook for firmware progress notifications; does nothing.
     *
     * @param listener      listener instance.
     * @param firmwareEvent firmware update event instance.
     */
    public static void notifyFirmwareProgress(final ContactListener listener, final ProgressEvent firmwareEvent) {
    }

    /**
     * Hook for logger state notifications; does nothing.
     *
     * @param listener    listener instance.
     * @param loggerEvent logger state instance.
     */
    public static void notifyLoggerState(final ContactListener listener, final LoggerInfo loggerEvent) {
    }

}
