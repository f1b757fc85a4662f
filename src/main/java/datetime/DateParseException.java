/*
 * Checked wrapper for a parse failure that keeps its message and cause.
 */
package datetime;

public class DateParseException extends Exception {
    public DateParseException(Exception e) {
        super(e.getMessage(), e);
    }
}
