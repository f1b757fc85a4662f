/*
 * Event that hands a Calibration to listeners as it is; the event keeps the object itself, so
 * later changes to it show through getStatus.
 */
package app.galnezo;

import java.util.EventObject;

/**
 * The link's own state (version, battery, clock) after a status reply.
 */
public class AlphaStatusEvent extends EventObject {
    private final Calibration status;

    public AlphaStatusEvent(Object source, Calibration status) {
        super(source);
        this.status = status;
    }

    public Calibration getStatus() {
        return status;
    }
}
