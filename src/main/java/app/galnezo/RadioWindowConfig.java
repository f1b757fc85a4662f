/*
 * Holds up to five radio windows in parallel arrays indexed 0 to 4, plus a standby interval, and
 * starts out as the default single window. setRadioWindow and setStandbyInterval change that
 * state, and isDefault compares it with the defaults. toBytes writes everything into a fixed
 * 31-byte block, while getStart and getEnd expose window 0 alone.
 */
package app.galnezo;

import device.link.BufferWriter;

/**
 * Radio windows of a logger: up to five daily windows, each with start and end minute of day, the
 * listen interval in seconds while active and a day mask (0 = unused), plus the listen interval
 * in standby. The default is the one window 1139-1140 (interval 5, every day) with standby 30,
 * which older loggers take as start and end minute alone.
 */
public class RadioWindowConfig {
    private static final int WINDOWS = 5;
    private static final int DEFAULT_START = 1139;
    private static final int DEFAULT_END = 1140;
    private static final int DEFAULT_INTERVAL = 5;
    private static final int DEFAULT_STANDBY = 30;

    /**
     * Entry i of start, end, interval and mask together make window i; a window never set keeps
     * all zeros, so its mask marks it unused.
     */
    private final int[] start = new int[WINDOWS];
    private final int[] end = new int[WINDOWS];
    private final int[] interval = new int[WINDOWS];
    private final int[] mask = new int[WINDOWS];
    private int standbyInterval = DEFAULT_STANDBY;

    public RadioWindowConfig() {
        setRadioWindow(0, DEFAULT_START, DEFAULT_END, DEFAULT_INTERVAL, 0xFF);
    }

    /**
     * index must be 0 to 4, or the array store throws ArrayIndexOutOfBoundsException; none of the
     * values is range-checked here.
     */
    public void setRadioWindow(int index, int startMinute, int endMinute, int activeInterval, int dayMask) {
        start[index] = startMinute;
        end[index] = endMinute;
        interval[index] = activeInterval;
        mask[index] = dayMask;
    }

    public void setStandbyInterval(int standbyInterval) {
        this.standbyInterval = standbyInterval;
    }

    public int getStart() {
        return start[0];
    }

    public int getEnd() {
        return end[0];
    }

    /**
     * Windows 1 to 4 count as untouched as long as their mask is 0, whatever their times; window 0
     * and the standby interval must equal the constructor's values exactly.
     */
    public boolean isDefault() {
        for (int i = 1; i < WINDOWS; i++) {
            if (mask[i] != 0) {
                return false;
            }
        }
        return start[0] == DEFAULT_START && end[0] == DEFAULT_END && interval[0] == DEFAULT_INTERVAL
                && mask[0] == 0xFF && standbyInterval == DEFAULT_STANDBY;
    }

    /**
     * 31 bytes: per window start (16 bits), end (16 bits), interval and mask, then the standby
     * interval.
     */
    public int[] toBytes() {
        // Window i fills bytes i*6 to i*6+5, so window 2 takes bytes 12 to 17 and the standby
        // interval lands in the last byte, 30.
        int[] bytes = new int[WINDOWS * 6 + 1];
        for (int i = 0; i < WINDOWS; i++) {
            BufferWriter.writeInt16(bytes, i * 6, start[i]);
            BufferWriter.writeInt16(bytes, i * 6 + 2, end[i]);
            // Only the low 8 bits survive here and for the standby byte: an interval of 300 would
            // be sent as 44.
            bytes[i * 6 + 4] = interval[i] & 0xFF;
            bytes[i * 6 + 5] = mask[i] & 0xFF;
        }
        bytes[WINDOWS * 6] = standbyInterval & 0xFF;
        return bytes;
    }
}
