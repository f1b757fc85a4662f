/*
 * Holds the key string for the map stored per project. The private constructor keeps the holder
 * from being instantiated.
 */
package com.vendor.suite.app.core.config;

/**
 * Keys of values stored per project (SelectionManager.storeProjectValue / getStoredValue).
 */
public final class PrefKeys {

    /** The map shown: the online label (MapType.ONLINE) or the path or content URI of a map file. */
    public static final String LAST_MAP = "last.used.map";

    private PrefKeys() {
    }
}
