/*
 * Resolver that shifts dates it judges broken by a GPS week rollover, counting them for a summary
 * that names the alpha value.
 */
package datetime;

public class GpsWeekRolloverResolver implements DateTimeResolver {
    private int minYear;
    private int maxYear;
    private int correctedCount;
    private final int alpha;

    public GpsWeekRolloverResolver(int alpha) {
        this.minYear = Integer.MAX_VALUE;
        this.maxYear = Integer.MIN_VALUE;
        this.correctedCount = 0;
        this.alpha = alpha;
    }

    public <DT> DT resolve(int year, int month, int day, int hours, int minutes, int seconds, PackedDateTimeAdapter<?, DT, ?> dateTimeAdapter) {
        // Years before 2015 are built as given, and years from 2035 are first moved back 36 years;
        // both cases then get 7168 days added. Years 2015–2034 pass unchanged and are not counted.
        // For example, 2000-01-01 becomes 2019-08-17.
        boolean nextCycle = year < 2015;
        boolean previousCycle = year >= 2035;

        DT dateTime = dateTimeAdapter.fromComponents(previousCycle ? year - 36 : year, month, day, hours, minutes, seconds);
        if(!nextCycle && !previousCycle) {
            return dateTime;
        } else {
            // Counters are per instance; min and max track the input year, not the shifted one.
            this.minYear = Math.min(this.minYear, year);
            this.maxYear = Math.max(this.maxYear, year);
            ++this.correctedCount;
            // 7168 days = 1024 weeks
            return dateTimeAdapter.getArithmetic().addDays(dateTime, 7168);
        }
    }

    public String getSummary() {
        // Until a date is corrected, the years print as Integer.MAX_VALUE and Integer.MIN_VALUE.
        return "For Alpha #[" + this.alpha + "], [" + this.correctedCount + "] " + "chunk dates probably broken by GPS week rollover " + "have been corrected. " + "Minimun/Maximum input year: " + "[" + this.minYear + "], " + "[" + this.maxYear + "]";
    }
}
