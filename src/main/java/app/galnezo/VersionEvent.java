/*
 * Holds a logger number and a version for delivery through AlphaListener.onVersion. Only these two
 * values are kept from the constructor, and toString reports both.
 */
package app.galnezo;

import java.util.EventObject;

public class VersionEvent extends EventObject
{
    private int version;
    private int loggerNumber;

    public VersionEvent(Object source, int loggerNumber, int version, int result, int status, int modelType, int isBusy) {
        super(source);
        this.loggerNumber = loggerNumber;
        this.version = version;
    }

    @Override
    public String  toString()
    {
        return "loggerNumber= " + loggerNumber + " version=" + version;
    }
}
