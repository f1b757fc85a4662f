/*
 * Enumerates LED colors, with UNDEFINED for a color that is not known.
 */
package app.device;

public enum LedColor {
    RED,
    BLUE,
    UNDEFINED
}
