/*
 * Wraps a received command as a link reply: it copies command and ack into plainly named fields
 * and adds readers for fixed-point coordinates and device time.
 */
package app.galnezo;

import device.link.BufferWriter;
import device.link.RecvCommand;

import java.util.Date;

/**
 * A reply from the link box. id is the command it answers, status its ack (0 = success) and
 * length its payload length. A frame that starts with 0x55 0xaa arrives as a notification.
 */
public class Message2 extends RecvCommand {
    public final int id;
    public final int status;
    public final int length;
    private final boolean notification;

    public Message2(int command, int ack, int length, int[] data, boolean notification) {
        super(command, ack, length, data);
        this.id = command;
        this.status = ack;
        // length takes the dataLength the superclass holds after its constructor has run, not the
        // argument as passed.
        this.length = dataLength;
        this.notification = notification;
    }

    public boolean isNotification() {
        return notification;
    }

    /** Signed 32-bit value in units of 1e-7, as latitudes and longitudes are sent. */
    public double readFixedPoint(int index) {
        // For example, 525000000 reads as 52.5 degrees.
        return readInt32(index) * 1.0e-7;
    }

    /** Device time: 32-bit seconds since 1970 in local time. */
    public Date readDate(int index) {
        return BufferWriter.toDate((int) readUInt32(index));
    }
}
