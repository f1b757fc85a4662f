package app.settings.sync;

/**
 * ContactController.onGalnezoConnected acts only on CONNECT_GALNEZO, CONTACT_LOGGER,
 * CONTACT_REPEATER, CONNECTION_TEST and CONTACT_ALPHA. Every other value binds the service and
 * starts nothing.
 */
public enum ConnectionType {

    /** no contact */
    NONE,
    /** listing available devices */
    LIST,
    /** verifying a connection with devices */
    REACHABLE,
    /** connecting to the configured Galnezo */
    CONNECT_GALNEZO,
    /** contacting a logger device */
    CONTACT_LOGGER,
    /** contacting an Alpha device */
    CONTACT_ALPHA,
    /** contacting a repeater device */
    CONTACT_REPEATER,
    /** connection test between devices */
    CONNECTION_TEST,
    /** send settings to the device */
    SEND_ALPHA_SETTINGS,
    /** receive settings from the device */
    RECEIVE_ALPHA_SETTINGS,
    /** send test email from the device */
    SEND_ALPHA_TEST_EMAIL,
    /** receive log file from the device */
    RECEIVE_ALPHA_LOG_FILE,
    /** turns device to installation mode */
    ALPHA_INSTALL_MODE,
    /** starts antenna search on the device */
    ALPHA_ANTENNA_SEARCH,
    /** reads initialization data from the device */
    MODEM_INIT_RESULT,
    /** Wakes up devices */
    WAKE_UP_DEVICES,

}
