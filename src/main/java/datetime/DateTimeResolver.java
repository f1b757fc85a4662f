/*
 * Turns unpacked date-time components into the adapter's date-time type and reports a text summary
 * of its work. DEFAULT passes the components unchanged to the adapter's fromComponents and returns
 * an empty summary. PackedDateTimeAdapter.unpack calls resolve for each non-zero packed value.
 */
package datetime;

import androidx.annotation.NonNull;

public interface DateTimeResolver {
    DateTimeResolver DEFAULT = new DateTimeResolver() {
        @NonNull
        public <DT> DT resolve(int dateTag, int month, int day, int hours, int minutes, int seconds, PackedDateTimeAdapter<?, DT, ?> dateTimeAdapter) {
            return (DT) DateTimeSupport.createDateTime(this, dateTag, month, day, hours, minutes, seconds, dateTimeAdapter);
        }

        @NonNull
        public String getSummary() {
            return DateTimeSupport.emptySummary(this);
        }
    };

    @NonNull
    <DT> DT resolve(int year, int month, int day, int hours, int minutes, int seconds, PackedDateTimeAdapter<?, DT, ?> dateTimeAdapter);

    @NonNull
    String getSummary();
}
