/*
 * Holds the coherence spectrum of one Correlation as a child row, deleted along with its
 * correlation. Samples are kept as a byte blob written by BinaryCodec, and getSpectrumData decodes
 * them back to floats on every call. Correlation.getCorrelationCoherenceSpectrum reads this row
 * and turns the samples and sampling rate into a series.
 */
package eu.alvavan.common.android.model.db;

import app.sensor.deployment.device.Spectrum;
import app.sensor.deployment.device.node.geometry.SignalPair;
import util.codec.BinaryCodec;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class CorrelationCoherenceSpectrum implements Spectrum{

    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Unique foreign key, so inserting a second coherence spectrum for the same correlation fails.
     */
    @DatabaseField(canBeNull = false, columnDefinition = "integer references correlation(id) on delete cascade",
            foreign = true, unique = true)
    private Correlation correlation;

    @DatabaseField(canBeNull = false)
    private double samplingRate;

    @DatabaseField(canBeNull = false, dataType = DataType.BYTE_ARRAY)
    private byte[] data;

    @Override
    public Integer getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public SignalPair getCorrelation() {
        return correlation;
    }

    @Override
    public double getSamplingRate() {
        return samplingRate;
    }

    @Override
    public float[] getSpectrumData() {
        return BinaryCodec.toFloats(data);
    }

    /**
     * Requires a Correlation; any other SignalPair type throws ClassCastException.
     */
    public void setCorrelation(SignalPair correlation) {
        this.correlation = (Correlation) correlation;
    }

    public void setSamplingRate(double samplingRate) {
        this.samplingRate = samplingRate;
    }

    /**
     * Both overloads replace the whole blob; the float and double inputs go through different
     * BinaryCodec encoders.
     */
    public void setSpectrumData(float[] data) {
        this.data = BinaryCodec.floatsToBytes(data);
    }

    public void setSpectrumData(double[] data) {
        this.data = BinaryCodec.doublesToBytes(data);
    }
}
