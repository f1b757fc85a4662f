/*
 * Carries an index and an int array of channel values to listeners. The array is stored and
 * returned as passed in, not copied.
 */
package app.galnezo;

import java.util.EventObject;

public class ChannelDataEvent extends EventObject
{
    private int values[];
    private int index;
    public ChannelDataEvent(Object source, int index, int[] values, int channelCount)
    {
        super(source);
        this.index = index;
        this.values = values;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Returns the caller's original array, so changes made through it are seen by every holder.
     */
    public int[] getValues()
    {
        return values;
    }
}
