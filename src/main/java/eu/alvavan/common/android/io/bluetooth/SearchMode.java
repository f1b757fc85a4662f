/*
 * A plain enum with no fields; its two constants pick the search strategy that a sync uses.
 */
package eu.alvavan.common.android.io.bluetooth;

/**
 * How a sync finds its loggers: LIST walks the given serials one by one; REACHABLE lets the link
 * search for any reachable logger and matches it against the serials.
 */
public enum SearchMode {
    LIST,
    REACHABLE
}
