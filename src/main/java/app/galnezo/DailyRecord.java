/*
 * Represents one day of recorded data: a start date and minute, sample interval and count, scaling
 * constants, and 127 byte values read later from a RecvCommand. The constructor sets the metadata
 * only. readValues must run before getScaledValues, getMaxIndexHalf or getFirstNonZeroHalf return
 * anything meaningful. Until then values is null and baseValue is -1. The date getters build
 * Calendar dates from the stored year, month and day.
 */
package app.galnezo;

import device.link.RecvCommand;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DailyRecord
{
    private int day;
    private int month;
    private int year;
    private int unitSeconds;
    private int minuteOfDay;
    private int interval;
    private int count;
    private double ratio;
    private double offset;
    private double intercept;
    private double slope;

    private int[] values;
    private int baseValue;
    private int maxIndex;
    private int firstNonZero;

    /**
     * unitMask and settingMask are accepted but not stored.
     */
    public DailyRecord(int startYear, int startMonth, int startDay, int minuteOfDay,
                       int interval, int count, int unitMask, int unitSeconds, double ratio, double offset, double intercept, double slope, int settingMask) {
        this.year = startYear;
        this.month = startMonth;
        this.day = startDay;
        this.minuteOfDay = minuteOfDay;
        this.interval = interval;
        this.count = count;
        this.unitSeconds = unitSeconds;
        this.ratio = ratio;
        this.offset = offset;
        this.intercept = intercept;
        this.slope = slope;
        this.baseValue = -1;
        this.values = null;
    }

    public int[] getScaledValues()
    {
        // Returns null until readValues has filled the array.
        if (values == null) return null;
        int[] result = new int[values.length];
        // Scales values so the peak equals baseValue. For example, peak 200, baseValue 1000 and
        // value 50 give 50 * 1000 / 200 = 250. When the peak is 0, every value is 0, so the
        // fallback divisors only avoid dividing by zero.
        int max = values[maxIndex];
        if (max == 0)  max = baseValue;
        if (max == 0) max = 1;
        for (int i = 0; i < result.length; i++)
        {
            result[i] = values[i] * baseValue / max;
        }

        return  result;
    }

    public double getOffset() {
        return offset;
    }

    public double getMaxIndexHalf()
    {
        // Index 37 gives 18.5.
        return maxIndex / 2.0;
    }

    public double getFirstNonZeroHalf()
    {
        return firstNonZero / 2.0;
    }

    public int getUnitSeconds() {
        return unitSeconds;
    }

    public double getRatio() {
        return ratio;
    }

    public int getBaseValue() {
        return baseValue;
    }

    public Date getDate()
    {
        // Calendar months are zero-based, hence month - 1.
        return new GregorianCalendar(year, month - 1, day).getTime();
    }

    public int getCount()
    {
        return count;
    }

    public Date getDateTime()
    {
        // minuteOfDay 845 gives 14:05.
        return new GregorianCalendar(year, month - 1, day, minuteOfDay / 60, minuteOfDay % 60).getTime();
    }

    public Date getEndDateTime()
    {
        Calendar calendar = new GregorianCalendar(year, month - 1, day, minuteOfDay / 60, minuteOfDay % 60);
        // Adds interval times count seconds. Interval 60 with count 1440 gives 86400 seconds,
        // exactly one day after the start.
        calendar.add(Calendar.SECOND, interval * count);
        return calendar.getTime();
    }

    public double getSlope()
    {
        return slope;
    }

    public double getIntercept()
    {
        return intercept;
    }

    public boolean matchesDate(int aYear, int aMonth, int aDay)
    {
        return  (day == aDay) && (month == aMonth) && (year == aYear);
    }

    public void readValues(RecvCommand message, int offset)
    {
        // Reads a 16-bit base value at offset + 4 and then 127 single bytes from offset + 6 on.
        values = new int[127];
        baseValue =  message.readUInt16(offset + 4);
        boolean hasValidFirst = false;
        int mx = Integer.MIN_VALUE;
        for (int i = 0; i < values.length; i++)
        {
            values[i] = message.readUInt8(i + offset + 6);
            if (! hasValidFirst && values[i] != 0) {
                firstNonZero = i;
                hasValidFirst = true;
            }
            // Strict comparison, so a tie keeps the earliest index. If every byte is 0, maxIndex
            // is 0 and firstNonZero keeps its previous value.
            if (values[i] > mx) {
                mx = values[i];
                maxIndex = i;
            }
        }
    }
}
