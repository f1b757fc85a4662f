/*
 * Decodes one response message into a snapshot of a device: number, clock time, battery reading
 * and version. The constructor reads all values from a Message2 at fixed byte offsets, and the
 * getters only return them. A message with a nonzero status yields a snapshot with number 0 and
 * every other field at its Java default.
 */
package app.galnezo;

import java.util.Date;

public class AlphaState
{
    private int alphaNumber;
    private Date alphaTime;
    private double batteryVoltage;
    private int version;

    AlphaState(Message2 message)
    {
        // Only status 0 carries a payload. Otherwise alphaTime stays null and batteryVoltage and
        // version stay 0.
        if (message.status != 0)
        {
            alphaNumber = 0;
            return;
        }

        // Layout: int32 at 0, a date starting at 4, then two 16-bit values at 12 and 14.
        alphaNumber = message.readInt32(0);
        alphaTime = message.readDate(4);
        // Scales the raw 16-bit reading linearly. Raw 4095 gives 6.210 and raw 2048 gives about
        // 3.106.
        batteryVoltage = message.readUInt16(12) / 4095.0 * 6.210;
        version = message.readUInt16(14);
    }

    public int getAlphaNumber() {
        return alphaNumber;
    }


    public Date getAlphaTime() {
        return alphaTime;
    }

    public double getBatteryVoltage() {
        return batteryVoltage;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public String toString()
    {
        return "AlphaState{" +
                "alphaNumber=" + alphaNumber +
                ", alphaTime=" + alphaTime +
                ", batteryVoltage_V=" + batteryVoltage +
                ", version=" + version +
                '}';
    }
}
