/*
 * Spectrum samples as floats, together with the sampling rate they were taken at.
 */
package app.sensor.deployment.device;

import app.operating.AreaRecord;

public interface Spectrum extends AreaRecord
{
    float[] getSpectrumData();

    double getSamplingRate();
}
