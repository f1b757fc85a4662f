/*
 * Connection states of the link, from disconnected through connecting and initialising to ready or
 * busy, plus failure states for a link that is missing or unpaired and for Bluetooth being off.
 */
package app.galnezo;

/**
 * State of the link connection, from the first connect attempt to READY.
 */
public enum ConnState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    INITIALIZING,
    READY,
    BUSY,
    GALNEZO_NOT_FOUND,
    GALNEZO_NOT_PAIRED,
    BLUETOOTH_OFF
}
