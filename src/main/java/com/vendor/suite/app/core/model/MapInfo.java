/*
 * Holds a map chooser entry's name and its file path, which may be absent. compareTo sorts entries
 * by name without regard to case, and toString returns the same name, so a sorted list shows
 * entries in label order.
 */
package com.vendor.suite.app.core.model;

/**
 * An entry of the map chooser: the online map (no file) or a map file. Sorted and shown by name.
 */
public class MapInfo implements Comparable<MapInfo> {

    private final String name;
    private final String filePath;

    /**
     * The map chooser passes the file extension, then false, 0 and null; no caller reads them.
     */
    public MapInfo(String name, String extension, String filePath, boolean downloading, int progress, Object source) {
        this.name = name;
        this.filePath = filePath;
    }

    public String getName() {
        return name;
    }

    public String getFilePath() {
        return filePath;
    }

    @Override
    public int compareTo(MapInfo other) {
        // Ignoring case puts "alpha" before "Beta", whereas plain compareTo would sort 'B' (66)
        // ahead of 'a' (97).
        return name.compareToIgnoreCase(other.name);
    }

    @Override
    public String toString() {
        return name;
    }
}
