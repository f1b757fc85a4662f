/*
 * Decodes a response message into immutable logger details: number, time, module type, flags,
 * channel count, scaling, interval, version, stored-data counts and unit. The constructor reads
 * everything from a Message2 at fixed byte offsets when the status is 0. For any other status it
 * sets fixed sentinel values. toString reports the logger number or the status.
 */
package app.galnezo;

import java.util.Date;

public class LoggerInfo
{
    public final int status;
    public final int loggerNumber;

    public final Date time;

    public final int type;
    public final int channel;
    public final int level;
    public final int alarm;
    public final int mode;
    public final int version;

    public final int moduleType;
    public final int flags;
    public final boolean enabled;
    public final double ratio;
    public final double offset;
    public final int channelCount;
    public final int interval;

    public final int extra;

    public final int unit;

    /** Days of histograms the logger holds. */
    public final int dayCount;
    /** Amplitude distributions the logger holds. */
    public final int ampDistCount;
    /** A correlation signal is recorded (high nibble of byte 34). */
    public final boolean hasCorrSignal;

    public LoggerInfo(Message2 message2)
    {
        status = message2.status;
        if (status == 0)
        {
            loggerNumber = message2.readInt32(0);
            time = message2.readDate(4);

            moduleType = message2.readUInt8(11);
            flags = message2.readUInt8(12);
            enabled = ((message2.readUInt8(13) & 1) == 1);
            // Bit 0 of byte 13 is the enabled flag, and bits 1 to 7 add to a base of 10. Byte 13 =
            // 0x07 gives enabled true and 3 + 10 = 13 channels.
            channelCount = ((message2.readUInt8(13) & 0xfe) >> 1) + 10;

            message2.readUInt16(14);
            // Raw 4095 gives ratio 3.0. Raw 125 at offset 16 gives offset 12.5.
            ratio = message2.readUInt16(14) * 3.0 / 4095.0;
            message2.readUInt16(16);
            offset = message2.readUInt16(16) / 10.0;

            this.interval = message2.readUInt16(18);
            type = message2.readUInt16(20);
            channel = message2.readUInt16(22);
            level = message2.readUInt8(24);
            alarm = message2.readUInt8(25);
            mode = message2.readUInt16(26);


            version = message2.readUInt16(28);
            dayCount = message2.readUInt16(30);
            ampDistCount = message2.readUInt16(32);
            hasCorrSignal = (message2.readUInt8(34) >> 4) != 0;
            // The low four bits of byte 34 are the unit.
            unit = message2.readUInt8(34)&0x0f;
            extra = message2.readUInt16(35);
        }
        else
        {
            // Every final field must be assigned on both paths. -1 or 0 marks the values as
            // absent.
            loggerNumber = -1;
            time = null;
            type = -1;
            channel = -1;
            level = -1;
            mode = -1;
            version = -1;
            moduleType = -1;
            flags = -1;
            enabled = false;
            ratio = -1;
            offset = -1;
            interval = -1;
            alarm = 0;
            unit = (0);
            extra = -1;
            channelCount = 0;
            dayCount = 0;
            ampDistCount = 0;
            hasCorrSignal = false;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean hasAlarm() {
        // Tests bit 1 only, so alarm values 2 and 3 both count as an alarm and 1 does not.
        return (alarm & 0x02) > 0;
    }

    @Override
    public String toString() {
        // Status 8 and status 0 get their own text, and any other status is shown as "Ack: "
        // followed by its number.
        switch (status)
        {
            case 8:
                return "Logger not found";
            case 0:
                String result = "";
                result += "Loggerno.: "+loggerNumber;
                return  result;
        }

        return "Ack: "+status;
    }
}
