/*
 * Holds a shared compiled regex for colours: exactly eight lower-case hex characters, so
 * upper-case digits do not match.
 */
package app.kml.importer;

import java.util.regex.Pattern;

/**
 * What the KML importer shares with its base: the KML colour pattern, 8 lowercase hex digits
 * (aabbggrr).
 */
public abstract class JalvoRixBase {

    static final Pattern COLOR_PATTERN = Pattern.compile("[0-9a-f]{8}");
}
