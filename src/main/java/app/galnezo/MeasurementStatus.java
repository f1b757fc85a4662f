/*
 * Steps of a logger sync, from wake-up through search and reading to the end of one logger and of
 * the whole run, plus the skipped and waiting cases.
 */
package app.galnezo;

/**
 * Progress of a logger sync as reported in a SyncEvent.
 */
public enum MeasurementStatus {
    WAKEUP,
    SEARCHREACHABLE,
    SEARCHSPECIFIC,
    FOUND,
    READING_HISTOGRAM,
    READINGSOUNDSIGNAL,
    LOGGER_FINISHED,
    SYNC_FINISHED,
    DATA_AVAILABLE,
    MEASUREMENT_SKIPPED,
    WAITING_FOR_PREVIOUS_SYNC_TO_END
}
