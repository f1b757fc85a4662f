/*
 * Converts a stored string to a typed value and back, for Record and Records. parse2 checks the
 * target type in a fixed order, and the first match decides. format2 produces the strings parse2
 * reads back: Dates use the same formatter, and enums use their name.
 */
package app.model.convert;

import datetime.DateFormats;

import java.text.ParseException;
import java.util.Date;

public class Values {

    public static <X> X parse2(final String value, final Class<?> type) {
        try {
            // Enum.valueOf throws IllegalArgumentException for a name the enum lacks; that
            // exception is not caught here.
            if (type.isEnum()) {
                return (X) Enum.valueOf((Class<Enum>)type, value);
            }
            // Matches String and every supertype of String, so for Object.class,
            // CharSequence.class or Comparable.class the raw string comes back unchanged.
            if (type.isAssignableFrom(String.class)) {
                return (X) value;
            }
            if (type.isAssignableFrom(Date.class)) {//NB date assignables come before number assignables
                // Only this date parse can throw the checked ParseException caught below.
                return (X) DateFormats.getDateFormat().parse(value);
            }
            if (type.isAssignableFrom(Boolean.class)) {
                // Any text other than "true", ignoring case, gives false; for example "yes" gives
                // false.
                return (X) Boolean.valueOf(value);
            }

            // Number.class also matches here, so a Number target parses as Integer, and "1.5"
            // throws NumberFormatException, which propagates.
            if (type.isAssignableFrom(Integer.class)) {
                return (X) Integer.valueOf(value);
            }
            if (type.isAssignableFrom(Double.class)) {
                return (X) Double.valueOf(value);
            }
            if (type.isAssignableFrom(Float.class)) {
                return (X) Float.valueOf(value);
            }
            if (type.isAssignableFrom(Short.class)) {
                return (X) Short.valueOf(value);
            }
            if (type.isAssignableFrom(Long.class)) {
                return (X) Long.valueOf(value);
            }
            if (type.isAssignableFrom(Byte.class)) {
                return (X) Byte.valueOf(value);
            }
            // Any type not matched above, for example Character.class, gives null.
            return null;
        } catch (ParseException e) {
            // A date parse failure is printed and then rethrown unchecked, so callers never see
            // ParseException.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * A null value throws NullPointerException at toString.
     */
    public static <X> String format2(final X value) {
        if (value instanceof Date) {
            return DateFormats.getDateFormat().format((Date)value);
        }
        if (value instanceof Enum) {
            // Uses name() rather than toString(), so Enum.valueOf in parse2 reads it back even if
            // toString is overridden.
            return ((Enum<?>)value).name();
        }
        return value.toString();
    }
}
