/*
 * Static helpers behind DateTimeResolver.DEFAULT: one builds a date-time directly from the
 * adapter's fromComponents, the other returns an empty summary. Neither uses its resolver
 * argument.
 */
package datetime;

import androidx.annotation.NonNull;

public final class DateTimeSupport {

    @NonNull
    public static Object createDateTime(DateTimeResolver resolver, int dateTag, int month, int day, int hours, int minutes, int seconds, PackedDateTimeAdapter dateTimeAdapter) {
        return dateTimeAdapter.fromComponents(dateTag, month, day, hours, minutes, seconds);
    }

    @NonNull
    public static String emptySummary(DateTimeResolver resolver) {
        return "";
    }

}
