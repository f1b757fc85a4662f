/*
 * Read-only filter band: selection mode, minimum and maximum boundaries in hertz, spectrum index
 * and active flag.
 */
package app.model.filter;

import app.spectrum.SelectionMode;

public interface Filter2<DT> {

    SelectionMode getFilterType();

    double getMaxBoundary_Hz();

    double getMinBoundary_Hz();

    int getSpectrumIndex();

    boolean isActive();

}
