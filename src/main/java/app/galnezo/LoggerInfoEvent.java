/*
 * Wraps a LoggerInfo for AlphaListener.onLoggerInfo. toString delegates to it, so a null info
 * throws.
 */
package app.galnezo;

import java.util.EventObject;

public class LoggerInfoEvent extends EventObject
{
    private LoggerInfo info;
    public LoggerInfoEvent(Object source, LoggerInfo info )
    {
        super(source);
        this.info = info;
    }

    public LoggerInfo getInfo() {
        return info;
    }

    @Override
    public String toString() {
        return info.toString();
    }
}
