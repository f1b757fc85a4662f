/*
 * Adapts java.util.Date to PackedDateTimeAdapter, using Date for the day, date-time and
 * time-of-day types alike. Field work goes through java.util.Calendar in the default time zone.
 * The arithmetic, zone-offset and start-of-day methods reuse a per-thread Calendar, and each calls
 * setTime first so state left by an earlier call is overwritten. pack, toMinutes and the builders
 * create a fresh Calendar instead. INSTANCE is the only instance, since the constructor is
 * private.
 */
package datetime;

import androidx.annotation.NonNull;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateAdapter extends PackedDateTimeAdapter<Date, Date, Date> {
    @NonNull
    public static final PackedDateTimeAdapter<Date, Date, Date> INSTANCE = new DateAdapter();
    @NonNull
    private static final PackedDateTimeAdapter.DateTimeArithmetic<Date> ARITHMETIC = new PackedDateTimeAdapter.DateTimeArithmetic<Date>() {
        @NonNull
        private Date addField(Date dateTime, int field, int value) {
            if(dateTime == null) {
                throw new NullPointerException("date");
            } else {
                Calendar cal = DateAdapter.THREAD_CALENDAR.get();
                cal.setTime(dateTime);
                cal.add(field, value);
                return cal.getTime();
            }
        }

        private int getField(Date dateTime, int field) {
            if(dateTime == null) {
                throw new NullPointerException("date");
            } else {
                Calendar cal = DateAdapter.THREAD_CALENDAR.get();
                cal.setTime(dateTime);
                return cal.get(field);
            }
        }

        public int compare(Date d1, Date d2) {
            return d1.compareTo(d2);
        }

        public int getYear(Date dateTime) {
            return this.getField(dateTime, 1);
        }

        public boolean isAfter(Date d1, Date d2) {
            return d1.after(d2);
        }

        public boolean isBefore(Date d1, Date d2) {
            return d1.before(d2);
        }

        public Date subtractDays(Date dateTime, int value) {
            return this.addField(dateTime, 5, -value);
        }

        public Date subtractSeconds(Date dateTime, int value) {
            return this.addField(dateTime, 13, -value);
        }

        public Date subtractYears(Date dateTime, int value) {
            return this.addField(dateTime, 1, -value);
        }

        public Date addDays(Date dateTime, int value) {
            return this.addField(dateTime, 5, value);
        }

        public Date addHours(Date dateTime, int value) {
            return this.addField(dateTime, 11, value);
        }

        public Date addSeconds(Date dateTime, int value) {
            return this.addField(dateTime, 13, value);
        }
    };
    /**
     * One Calendar per thread, so concurrent callers never share a mutable Calendar; each is
     * created lazily with the default zone and locale.
     */
    private static final ThreadLocal<Calendar> THREAD_CALENDAR = new ThreadLocal<Calendar>() {
        protected Calendar initialValue() {
            return Calendar.getInstance();
        }
    };

    private DateAdapter() {
    }

    public Class<Date> getDateType() {
        return Date.class;
    }

    public int getZoneOffsetMinutes(Date dateTime) {
        Calendar calendar = THREAD_CALENDAR.get();
        calendar.setTime(dateTime);
        // Adds ZONE_OFFSET and DST_OFFSET in milliseconds and converts the sum to minutes; a
        // one-hour zone in summer time gives 3600000 + 3600000 = 7200000 ms, which is 120.
        return (calendar.get(15) + calendar.get(16)) / 1000 / 60;
    }

    public Class<Date> getTimeType() {
        return Date.class;
    }

    public int pack(Date dateTime) {
        // Both null and the epoch instant pack to 0, which unpack maps back to null.
        if(dateTime != null && dateTime.getTime() != 0L) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(dateTime);
            int packed = 0;
            // The year is stored as its offset from 2000 in six bits, so only 2000–2063 survive a
            // round trip, and the month is made 1-based. For example, 2021-03-15 10:30:45 packs as
            // 21<<26 | 3<<22 | 15<<17 | 630<<6 | 45.
            packed |= (cal.get(1) - 2000 & 63) << 26;
            packed |= (cal.get(2) + 1) << 22;
            packed |= cal.get(5) << 17;
            packed |= (cal.get(11) * 60 + cal.get(12)) << 6;
            packed |= cal.get(13);
            return packed;
        } else {
            return 0;
        }
    }

    public int toMinutes(Date time) {
        Calendar cal = Calendar.getInstance();
        if (time == null) {
            return 0;
        }
        cal.setTime(time);
        // Minute of the day, ignoring date and seconds: 14:05 gives 14*60+5 = 845.
        return cal.get(11) * 60 + cal.get(12);
    }

    public String formatWithZone(Date dateTime) {
        return DateFormats.format(dateTime, TimeZone.getDefault());
    }

    public Date fromComponents(int dateTag, int month, int day, int hours, int minutes, int seconds) {
        Calendar calendar = Calendar.getInstance();
        // clear() resets every field including milliseconds, and the month is shifted from 1-based
        // to Calendar's 0-based form. Calendar is lenient by default, so out-of-range values roll
        // over into the next field.
        calendar.clear();
        calendar.set(dateTag, month - 1, day, hours, minutes, seconds);
        return calendar.getTime();
    }

    public Date timeFromMinutes(int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        // With all fields cleared the date is 1 January 1970 in local time, and overflowing
        // minutes carry into hours: 90 gives 01:30.
        calendar.set(12, minutes);
        return calendar.getTime();
    }

    public Date timeOf(int hours, int minutes, int seconds) {
        // A time of day is represented as a Date on 1 January 1970 in local time.
        return this.fromComponents(1970, 1, 1, hours, minutes, seconds);
    }

    public PackedDateTimeAdapter.DateTimeArithmetic<Date> getArithmetic() {
        return ARITHMETIC;
    }

    public int minutesBetween(@NonNull Date from, @NonNull Date to) {
        // The millisecond difference is truncated toward zero and then narrowed to int. Two
        // instants 90 seconds apart give 1, and a later from gives a negative result.
        long minutes = (to.getTime() - from.getTime()) / 1000L / 60L;
        return Long.valueOf(minutes).intValue();
    }

    public Date now() {
        return new Date();
    }

    public Date fromEpochSeconds(long secondsSinceEpoch) {
        return new Date(secondsSinceEpoch * 1000L);
    }

    public Date parse(String text) throws DateParseException {
        try {
            return DateFormats.parse(text);
        } catch (ParseException e) {
            // Rewraps the ParseException as the checked DateParseException that the adapter
            // declares.
            throw new DateParseException(e);
        }
    }

    public int secondsBetween(@NonNull Date start, @NonNull Date end) {
        // Any sub-second remainder is truncated toward zero, so 2500 ms gives 2.
        long seconds = (end.getTime() - start.getTime()) / 1000L;
        return Long.valueOf(seconds).intValue();
    }

    public Date startOfDay(Date dateTime) {
        if(dateTime == null) {
            throw new NullPointerException("dateTime");
        } else {
            Calendar cal = THREAD_CALENDAR.get();
            cal.setTime(dateTime);
            // Fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND, so the result is
            // local midnight of the same day.
            cal.set(11, 0);
            cal.set(12, 0);
            cal.set(13, 0);
            cal.set(14, 0);
            return cal.getTime();
        }
    }

    public long toEpochSeconds(@NonNull Date dateTime) {
        // Integer division truncates toward zero, so an instant 1.5 s before 1970 gives -1.
        return dateTime.getTime() / 1000L;
    }
}
