package app.galnezo;

import java.util.EventObject;

/**
 * Used to signal progress in performing commands.
 */
public class ProgressEvent extends EventObject {
    
    private FirmwareUpdateStatus status;
    /**
     * Negative when the operation has no percentage; toString relies on this sign.
     */
    private int percent;

    /**
     * CTOR
     * @param source The source of the progress event
     * @param status The current operation state
     * @param progress A percentage value, negative if there is none
     */
    public ProgressEvent(
            Object source, 
            FirmwareUpdateStatus status, 
            int progress) {
        super(source);
        this.status = status;
        this.percent = progress;
    }

    /**
     * Return the operation state
     * @return The process state
     */
    public FirmwareUpdateStatus getStatus() {
        return status;
    }

    /**
     * Return the percentage for list user interface views
     * @return The percentage, negative if there is none
     */
    public int getPercent() {
        return percent;
    }

    /** 
     * Return the task status with percentage 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // For example, 42 prints the status followed by " 42%", while -1 prints the status alone.
        if (percent >= 0) {
            return status + " " + percent + "%";
        } else {
            return status.toString();
        }
    }
}
