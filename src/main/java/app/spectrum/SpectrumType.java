/*
 * Names the spectrum kinds: none, the absolute cross spectrum, and spectra A and B.
 */
package app.spectrum;

public enum SpectrumType {
    NONE,
    ABS_CROSS_SPECTRUM,
    SPECTRUM_A,
    SPECTRUM_B
}
