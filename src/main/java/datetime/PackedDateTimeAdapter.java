/*
 * Converts between a 32-bit packed date-time and a date type chosen by subclasses through three
 * type parameters: the type that startOfDay and today return, the date-time itself, and a time of
 * day. unpack splits the bits into components and passes them to the current DateTimeResolver,
 * which calls back into fromComponents. Failures go to the error handler. Subclasses supply
 * parsing, formatting, epoch conversion, differences and calendar arithmetic.
 */
package datetime;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

public abstract class PackedDateTimeAdapter<DA, DT, TI> {
    /**
     * The default handler rethrows, so unpack fails with the original exception.
     */
    private PackedDateTimeAdapter.ErrorHandler<DT> errorHandler = new ErrorHandler<DT>() {
        public DT handle(RuntimeException e, int packed) {
            throw e;
        }
    };
    private DateTimeResolver resolver;

    public PackedDateTimeAdapter() {
        this.resolver = DateTimeResolver.DEFAULT;
    }

    @NonNull
    public abstract DT parse(String text) throws DateParseException;

    @Nullable
    public final DT unpack(int packed) {
        // Zero is reserved for no date, matching what pack produces for a null or epoch date.
        if(packed == 0) {
            return null;
        } else {
            // bits 26-31: years since 2000, 22-25: month, 17-21: day, 6-16: minute of day, 0-5: seconds
            int year = 2000 + (packed >>> 26);
            // Month and day are taken as stored, 1-based and unchecked. For example, 21<<26 |
            // 3<<22 | 15<<17 | 630<<6 | 45 decodes to 2021-03-15 10:30:45, since minute 630 is
            // 10:30.
            int month = packed >>> 22 & 0xF;
            int day = packed >>> 17 & 0x1F;
            int minuteOfDay = packed >>> 6 & 2047;
            int hours = minuteOfDay / 60;
            int minutes = minuteOfDay % 60;
            int seconds = packed & 63;

            try {
                return this.resolver.resolve(year, month, day, hours, minutes, seconds, this);
            } catch (RuntimeException e) {
                // The handler's return value is discarded. If the handler returns instead of
                // throwing, throw null raises a NullPointerException, so this path always ends in
                // an exception.
                this.errorHandler.handle(e, packed);
                throw null;
            }
        }
    }

    public abstract int getZoneOffsetMinutes(DT dateTime);

    public String toDisplayString(DT dateTime) {
        return Objects.toString(dateTime);
    }

    public String toDisplayTime(TI time) {
        return Objects.toString(time);
    }

    public abstract Class<DT> getDateType();

    public abstract Class<TI> getTimeType();

    public DateTimeResolver getResolver() {
        return this.resolver;
    }

    public void setResolver(DateTimeResolver resolver) {
        // Affects every later unpack on this adapter, and DateAdapter.INSTANCE is one shared
        // object.
        this.resolver = resolver;
    }

    @NonNull
    public abstract DA startOfDay(DT dateTime);

    public abstract int minutesBetween(@NonNull DT from, @NonNull DT to);

    public abstract long toEpochSeconds(@NonNull DT dateTime);

    @NonNull
    public abstract DT fromEpochSeconds(long secondsSinceEpoch);

    @NonNull
    public abstract DT now();

    /** The date-time that stands for no date: 1 January 1970, 00:00:00. */
    @NonNull
    public DT getDefaultDate() {
        return fromComponents(1970, 1, 1, 0, 0, 0);
    }

    public abstract TI timeFromMinutes(int minutes);

    public abstract TI timeOf(int hours, int minutes, int seconds);

    public abstract int pack(DT dateTime);

    public abstract int toMinutes(TI time);

    public abstract int secondsBetween(@NonNull DT start, @NonNull DT end);

    public abstract String formatWithZone(DT dateTime);

    @NonNull
    public abstract DT fromComponents(int year, int month, int day, int hours, int minutes, int seconds);

    @NonNull
    public abstract DateTimeArithmetic<DT> getArithmetic();

    @NonNull
    public DA today() {
        // The current instant passed through startOfDay, which for DateAdapter is local midnight.
        return this.startOfDay(this.now());
    }

    public TI midnight() {
        return this.timeOf(0, 0, 0);
    }

    /**
     * Adds second- and hour-level steps to the day and year operations and ordering of
     * DateTimeOrdering.
     */
    public interface DateTimeArithmetic<DT> extends DateTimeOrdering<DT> {
        @NonNull
        DT subtractSeconds(DT dateTime, int value);

        @NonNull
        DT addSeconds(DT dateTime, int value);

        @NonNull
        DT addHours(DT dateTime, int value);
    }

    public interface DateTimeOrdering<DA> {
        boolean isAfter(DA first, DA second);

        int getYear(DA dateTime);

        @NonNull
        DA addDays(DA dateTime, int value);

        int compare(@NonNull DA first, @NonNull DA second);

        @NonNull
        DA subtractDays(DA dateTime, int value);

        @NonNull
        DA subtractYears(DA dateTime, int value);

        boolean isBefore(DA first, DA second);
    }

    /**
     * Receives a failure from unpack along with the packed value that caused it.
     */
    public interface ErrorHandler<DT> {
        DT handle(RuntimeException e, int packed);
    }
}
