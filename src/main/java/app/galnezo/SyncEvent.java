/*
 * Event reporting one step of a logger sync: which logger, its measurement status, a step figure
 * with its total, and an outcome from SyncOutcome. All of these are final and set at construction;
 * only the attached ConfigHolder can be set afterwards.
 */
package app.galnezo;

import java.util.EventObject;

/**
 * Progress or result of a logger sync. value carries the step's figure: a percentage, a
 * histogram index or, for WAKEUP, the wakeup progress.
 */
public class SyncEvent extends EventObject {

    public enum SyncOutcome {
        SUCCESSFUL, NOT_FOUND, ERROR_WHILE_SYNCHRONIZING, IN_PROGRESS
    }

    private final MeasurementStatus status;
    private final int loggerId;
    private final int value;
    private final int total;
    private final SyncOutcome outcome;
    private ConfigHolder config;

    public SyncEvent(Object source, MeasurementStatus status, int loggerId, int value, int total,
                     SyncOutcome outcome) {
        super(source);
        this.status = status;
        this.loggerId = loggerId;
        this.value = value;
        this.total = total;
        this.outcome = outcome;
    }

    public MeasurementStatus getStatus() {
        return status;
    }

    public SyncOutcome getOutcome() {
        return outcome;
    }

    public int getLoggerId() {
        return loggerId;
    }

    public int getValue() {
        return value;
    }

    public int getTotal() {
        return total;
    }

    /**
     * Returns the same number as getValue(); no separate end time is stored in the event.
     */
    public int getEndTime() {
        return value;
    }

    /**
     * The only mutable part of the event, attached after construction.
     */
    public void setConfig(ConfigHolder config) {
        this.config = config;
    }
}
