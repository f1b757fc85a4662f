package chunk.annotation;

import app.functional.Function;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Apply this to a field you use within a chunk, in order to control how it is presented in the chunk overview in the app.
 * The Formatter is a class implementing the functional interface {@link Function}&lt;Object, String>,
 * supposed to format the object as a String in a nice way.
 * <p>If for some reason this formatter can't be instantiated, the string is set to a placeholder instead.</p>
 * <p>The formatter class must be accessible publicly and have a default constructor.</p>
 * <p>Usage example:<blockquote><pre>
 *     &#64;FieldFormat(ActualTemperatureFormat.class)
 *     public int actualTemp;
 *
 *     public static class ActualTemperatureFormat implements Function&lt;Object, String> {
 *         &#64;Override
 *         public String apply(final Object object) {
 *             return intToTemperature((int) object);
 *         }
 *     }
 *
 *     &#64;SuppressLint("DefaultLocale")
 *     private static String intToTemperature(final int temperature) {
 *         final float celsius = temperature / 10f;
 *         return String.format("%.1f °C", celsius);
 *     }
 * </pre></blockquote></p>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FieldFormat {
   /**
    * Instantiated by reflection on every describeFields call, so the class needs a public
    * no-argument constructor. A nested formatter must also be static. If building or applying it
    * fails, the field shows the exception text in angle brackets.
    */
   Class<? extends Function<Object, String>> value();
}
