/*
 * A checked exception carrying only a message, so callers must catch or declare it.
 */
package eu.alvavan.common.android.io.bluetooth;

/**
 * A sync request that cannot start, e.g. an unknown project or a setting out of range.
 */
public class SyncException extends Exception {
    public SyncException(String message) {
        super(message);
    }
}
