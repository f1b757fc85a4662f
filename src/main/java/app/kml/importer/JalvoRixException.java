/*
 * Unchecked exception for import failures, built from a message, a cause or both, so callers need
 * not declare it.
 */
package app.kml.importer;

/**
 * A KML or KMZ file that cannot be imported; unchecked, it ends the import.
 */
public class JalvoRixException extends RuntimeException {

    public JalvoRixException(String message) {
        super(message);
    }

    public JalvoRixException(Throwable cause) {
        super(cause);
    }

    public JalvoRixException(String message, Throwable cause) {
        super(message, cause);
    }
}
