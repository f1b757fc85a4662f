package app.units2;

import org.slf4j.LoggerFactory;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formatter for dates and numbers according to the user selected unit system and its locale.
 */
public class UnitFormatter {

    static {
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    }

    /**
     * Singleton instance
     */
    private static UnitFormatter instance;

    /**
     * Shared by every caller and replaced on each setSystem call; NumberFormat instances are not
     * thread-safe.
     */
    static DateFormat dateFormat;
    static NumberFormat oneDigitFormat;
    static NumberFormat twoDigitFormat;
    static NumberFormat threeDigitFormat;
    static NumberFormat nineDigitFormat;
    static NumberFormat integerFormat;

    @Deprecated
    private UnitSystem system;

    private Locale locale;


    private UnitFormatter() {
        LoggerFactory.getLogger(UnitFormatter.class);
    }


    /**
     * Return the singleton instance (lazily created). Note that this is not thread-safe.
     *
     * @return the singleton instance
     */
    public static UnitFormatter getInstance() {
        if (instance == null) {
            // First call to create the instance
            instance = new UnitFormatter();
            // setSystem sets the locale and builds the formats, so formatDate works right after
            // getInstance.
            instance.setSystem(UnitSystem.METRIC);
        }
        return instance;
    }

    /**
     * Configure the formatters based on the current locale.
     */
    private void configureFormats() {

        /*
         * Create default format instances.
         */
        DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale);
        // getDateFormat and getTimeFormat read the locale field, so setSystem assigns it before
        // calling this.
        DateFormat dateOnlyFormat = getDateFormat(DateFormat.MEDIUM);
        // A medium date with a short time, so formatDate prints the calendar date and the time of day.
        dateFormat = dateTimeFormat;
        NumberFormat numberFormat = NumberFormat.getNumberInstance(locale);
        DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance(locale);

        /*
         * Configure other formatter instances.
         */

        integerFormat = NumberFormat.getInstance(locale);
        // No fraction digits, rounding half-even: 2.5 formats as "2", 3.5 as "4".
        integerFormat.setMinimumFractionDigits(0);
        integerFormat.setMaximumFractionDigits(0);

        oneDigitFormat = NumberFormat.getInstance(locale);
        // Exactly one decimal: 2 formats as "2.0" in English and "2,0" in German.
        oneDigitFormat.setMinimumFractionDigits(1);
        oneDigitFormat.setMaximumFractionDigits(1);

        twoDigitFormat = NumberFormat.getInstance(locale);
        twoDigitFormat.setMinimumFractionDigits(2);
        twoDigitFormat.setMaximumFractionDigits(2);

        threeDigitFormat = NumberFormat.getInstance(locale);
        threeDigitFormat.setMinimumFractionDigits(3);
        threeDigitFormat.setMaximumFractionDigits(3);

        nineDigitFormat = NumberFormat.getInstance(locale);
        // Up to nine decimals, none forced: 0.5 gives "0.5" in English, 2 gives "2".
        nineDigitFormat.setMinimumFractionDigits(0);
        nineDigitFormat.setMaximumFractionDigits(9);

    }

    public String formatDate(Date date) {
        // Passes epoch milliseconds, which DateFormat accepts as a Number; a null date throws
        // NullPointerException.
        return dateFormat.format(date.getTime());
    }

    /**
     * See {@link #locale}
     */
    public DateFormat getDateFormat(int style) {
        return DateFormat.getDateInstance(style, locale);
    }

    public DateFormat getTimeFormat(int style) {
        return DateFormat.getTimeInstance(style, locale);
    }

    /**
     * @return the user selected unit system
     */
    @Deprecated
    public UnitSystem getSystem() {
        return this.system;
    }

    /**
     * @param system the user selected unit system to set
     */
    @Deprecated
    public void setSystem(UnitSystem system) {
        this.system = system;

        /*
         * Set the locale.
         */
        locale = system == UnitSystem.IMPERIAL ? Locale.ENGLISH : Locale.GERMAN;

        configureFormats();
    }

}
