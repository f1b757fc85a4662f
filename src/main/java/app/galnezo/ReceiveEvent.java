package app.galnezo;

import java.util.EventObject;

/**
 * Indicate receiving of some bytes.
 */
public class ReceiveEvent extends EventObject {

    private long timestamp;
    private int length;
    private int count;
    private int type;

    public ReceiveEvent(Object source, int type, long startTime, long timeNow, int length, int count) {
        super(source);
        // getTimestamp reports timeNow as passed by the caller.
        this.timestamp = timeNow;
        this.length = length;
        this.count = count;
        this.type = type;
    }

    /**
     * Return the length of the received packet.
     */
    public int getLength() {
        return length;
    }

    /**
     * Return the sequence count of the received packet.
     */
    public int getCount() {
        return count;
    }

    /**
     * Return the packet type.
     */
    public int getType() {
        return type;
    }

    /**
     * Return the time when the event occurred.
     */
    public long getTimestamp() {
        return timestamp;
    }

}
