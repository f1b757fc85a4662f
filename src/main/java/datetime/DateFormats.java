/*
 * Stateless helpers built on java.util.Calendar and SimpleDateFormat, all working in the JVM
 * default time zone unless a zone is passed in. Day arithmetic goes through Calendar so local
 * midnights and daylight-saving changes are respected, while second and hour shifts add plain
 * milliseconds. Minute-of-day values round-trip through toMinuteOfDay and fromMinuteOfDay, and
 * text written by format can be read back by parse.
 */
package datetime;

import androidx.annotation.NonNull;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static date helpers: day truncation, minute-of-day times (anchored to 1 January 1970 in the
 * default zone, as {@link DateAdapter#timeFromMinutes} does) and the text formats used for stored
 * settings and JSON.
 */
public final class DateFormats {

    /**
     * 1440; isValid accepts values from 0 up to, but not including, this.
     */
    private static final int MINUTES_PER_DAY = 24 * 60;

    /**
     * The trailing Z writes the zone as an offset such as +0100, which is why parse needs a second
     * pattern for text without one.
     */
    private static final String STORAGE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private DateFormats() {
    }

    /** Start of the day (local time) that holds the given date. */
    public static Date truncate(@NonNull Date date) {
        // Calendar.getInstance uses the default zone, so 23:30 local on any day gives 00:00 of
        // that same local day, not UTC midnight.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    public static Date truncateToDay(@NonNull Date date) {
        return truncate(date);
    }

    public static Date toDateOnly(@NonNull Date date) {
        return truncate(date);
    }

    public static Date normalizeDate(@NonNull Date date) {
        return truncate(date);
    }

    public static Date dayOf(@NonNull Date date) {
        return truncate(date);
    }

    public static Date addSeconds(@NonNull Date date, int seconds) {
        // The L suffix makes the product long, so large counts such as 3,000,000 seconds do not
        // overflow int before the addition.
        return new Date(date.getTime() + seconds * 1000L);
    }

    public static Date addDays(@NonNull Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Adding calendar days keeps the local time of day across a daylight-saving change, where
        // adding 86,400,000 ms would shift it by an hour.
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTime();
    }

    /** The start of a search window: the date moved back by the given hours. */
    public static Date alignStart(@NonNull Date start, int hourOffset) {
        // The long constant keeps hourOffset * 3,600,000 from overflowing; a negative offset moves
        // the start later.
        return new Date(start.getTime() - hourOffset * 3600000L);
    }

    /** The end of a search window: the date moved on by the given hours. */
    public static Date alignEnd(@NonNull Date end, int hourOffset) {
        return new Date(end.getTime() + hourOffset * 3600000L);
    }

    /** Minutes since midnight of the date's local time of day; 0 for null. */
    public static int toMinuteOfDay(Date date) {
        if (date == null) {
            return 0;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // For example 18:59 gives 18 * 60 + 59 = 1139; seconds are dropped.
        return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
    }

    public static int getMinuteOfDay(Date date) {
        return toMinuteOfDay(date);
    }

    /** The time of day of the given minutes since midnight, on 1 January 1970 local time. */
    public static Date fromMinuteOfDay(int minuteOfDay) {
        Calendar cal = Calendar.getInstance();
        // clear() zeroes every field, leaving 1 January 1970 00:00 in the default zone; setting
        // MINUTE on the lenient Calendar then rolls over into hours, so 1139 becomes 18:59 and
        // values outside 0-1439 spill into neighbouring days.
        cal.clear();
        cal.set(Calendar.MINUTE, minuteOfDay);
        return cal.getTime();
    }

    public static Date toDate(int minuteOfDay) {
        return fromMinuteOfDay(minuteOfDay);
    }

    public static Date toDate(Date date) {
        // Returns a separate Date, so a later setTime on the result does not reach the argument;
        // null stays null.
        return date == null ? null : new Date(date.getTime());
    }

    /** Whether the value is a minute of the day (0 to 1439). */
    public static boolean isValid(int minuteOfDay) {
        return minuteOfDay >= 0 && minuteOfDay < MINUTES_PER_DAY;
    }

    /** The format of dates stored as text (settings values); it keeps milliseconds and the zone. */
    public static DateFormat getDateFormat() {
        // A new instance on every call, since SimpleDateFormat keeps mutable parse state and is
        // not thread-safe; Locale.US keeps the digits ASCII.
        return new SimpleDateFormat(STORAGE_PATTERN, Locale.US);
    }

    /** Date and time in local time, seconds precision. */
    public static DateFormat dateTimeFormat() {
        return new SimpleDateFormat(DATE_TIME_PATTERN, Locale.US);
    }

    /** The date in the storage format, written in the given zone. */
    public static String format(@NonNull Date date, @NonNull TimeZone zone) {
        DateFormat format = getDateFormat();
        format.setTimeZone(zone);
        return format.format(date);
    }

    /**
     * Reads a date written by {@link #format} or {@link #getDateFormat}; without its zone (KmlImporter
     * cuts a "+hh:mm" off a KML time) in local time.
     */
    public static Date parse(@NonNull String text) throws ParseException {
        try {
            return getDateFormat().parse(text);
        } catch (ParseException noZone) {
            // If this fallback also fails, its ParseException propagates to the caller.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(text);
        }
    }
}
