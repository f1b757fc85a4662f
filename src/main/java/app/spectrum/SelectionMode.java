/*
 * Lists the selection modes; each trailing hex comment equals the constant's ordinal, so inserting
 * or reordering constants breaks that match.
 */
package app.spectrum;

public enum SelectionMode {
    NONE(false),                        // 0x0
    MANUAL(true),                       // 0x1
    AUTO(false),                        // 0x2
    AUTO_WITH_PRESELECTION(true),       // 0x3
    AUTO_WITH_INCLUSIVE_PRESELECTION(true), // 0x4
    PASS_BAND_NORMED(true),             // 0x5
    WAVELET(true),                      // 0x6
    BEST(false);                        // 0x7

    private SelectionMode(boolean manual) {
    }
}
