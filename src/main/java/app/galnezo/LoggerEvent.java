/*
 * Event carrying a count of loggers, fixed when it is created.
 */
package app.galnezo;

import java.util.EventObject;

/**
 * Carries a number of loggers.
 */
public class LoggerEvent extends EventObject {
    private final int count;

    public LoggerEvent(Object source, int count) {
        super(source);
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
