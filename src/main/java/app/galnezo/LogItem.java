/*
 * Decodes one 18-byte log entry into a time, a sub-second counter, severity, module, log number
 * and two 32-bit values. Every multi-byte field is little-endian, least significant byte first.
 * The package-private constructor copies 18 bytes from a shared list at a given offset into an
 * array and parses that. LogItemList uses it to slice its byte list.
 */
package app.galnezo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class LogItem
{
    private Date time;
    private int time_32k;
    private int severity;
    private int module;
    private int logNum;
    private int value0;
    private int value1;

    LogItem(ArrayList<Integer> items, int offset)
    {
        // If fewer than 18 bytes remain, the item is left unparsed, with time null and every
        // number 0.
        if (items.size() < offset + 18) return;

        int[] data = new int[18];
        for (int i = 0; i < data.length; i++)
        {
            data[i] = items.get(i + offset);
        }
        parse(data, 0);
    }

    private void parse(int[] data, int offset)
    {
        if (data.length < offset + 18) return;

        // The long multiplier on the top byte keeps values of 2^31 and above positive instead of
        // overflowing int.
        long seconds = data[offset] + data[offset + 1] * 0x100 + data[offset + 2] * 0x10000 + data[offset + 3] * 0x1000000L;
        TimeZone timeZone = TimeZone.getDefault();
        Calendar calendar = Calendar.getInstance(timeZone);
        // Treats the device seconds as local time, with the zone offset at the logged time.
        calendar.setTimeInMillis(seconds * 1000 - timeZone.getOffset(seconds * 1000 - timeZone.getRawOffset()));
        time = calendar.getTime();

        time_32k = data[offset + 4] + data[offset + 5] * 0x100;
        severity = data[offset + 6];
        module = data[offset + 7];
        logNum = data[offset + 8] + data[offset + 9] * 0x100;
        // The cast keeps only 32 bits, so bytes FF FF FF FF give -1.
        value0 = (int)(data[offset + 10] + data[offset + 11] * 0x100 + data[offset + 12] * 0x10000 + data[offset + 13] * 0x1000000L);
        value1 = (int)(data[offset + 14] + data[offset + 15] * 0x100 + data[offset + 16] * 0x10000 + data[offset + 17] * 0x1000000L);
    }

    public int getLogNum() {
        return logNum;
    }

    public int getModule() {
        return module;
    }

    public int getSeverity() {
        return severity;
    }

    public Date getTime()
    {
        return time;
    }

    public int getValue0() {
        return value0;
    }

    public int getValue1() {
        return value1;
    }

    @Override
    public String toString()
    {
        return "AlphaLogItem{" +
                "time=" + time +
                ", time_32k=" + time_32k +
                ", severity=" + severity +
                ", module=" + module +
                ", logNum=" + logNum +
                ", value0=" + value0 +
                ", value1=" + value1 +
                '}';
    }
}
