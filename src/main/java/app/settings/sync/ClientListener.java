package app.settings.sync;

import app.galnezo.ConnectionStateEvent;

/**
 * BaseGalnezoHandler.handleDeviceData passes the event type as deviceNumber and the computed
 * leakage value as value.
 */
public interface ClientListener {

    /**
     * Callback for showing status information message.
     *
     * @param message status message.
     */
    void showStatus(String message);

    /**
     * Callback for progress updates.
     *
     * @param deviceNumber device address under progress
     * @param value        progress value
     */
    void onProgress(int deviceNumber, double value);

    /**
     * Notifies about async connection attempts to devices.
     *
     * @param state  request state.
     * @param status session status.
     */
    void onLinkStatus(ContactRequest state, ConnectionStateEvent status);

    /**
     * Notifies about wakeup data.
     *
     * @param endTime wakeup end timestamp
     */
    void onWakeup(int endTime);

}
