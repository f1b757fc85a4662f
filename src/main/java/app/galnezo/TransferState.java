/*
 * Ordered states of a firmware transfer: link cache checks, upload and update, then logger and
 * alpha searches, transfers and updates, ending in COMPLETED or ERROR.
 */
package app.galnezo;

/**
 * Steps of a firmware update through the link: its cache first, then the target device.
 */
public enum TransferState {
    TEST_GALNEZO_CACHE,
    ERASE_GALNEZO_CACHE,
    TRANSFER_TO_GALNEZO,
    UPDATE_GALNEZO,
    SEARCH_LOGGER,
    SEARCH_LOGGER_AFTER_UPDATE,
    TRANSFER_TO_LOGGER,
    GET_LOGGER_CACHE_CRC,
    UPDATE_LOGGER,
    SEARCH_ALPHA,
    TRANSFER_TO_ALPHA,
    UPDATE_ALPHA,
    COMPLETED,
    ERROR
}
