/*
 * Stores the correlation curve of one Correlation as a BinaryCodec byte blob in a child row that
 * is deleted with its parent. Correlation.getCorrelationCurve decodes it through getCurveData and
 * lays the samples out around zero.
 */
package eu.alvavan.common.android.model.db;

import app.sensor.deployment.device.node.geometry.SignalPair;
import app.operating.AreaRecord;
import util.codec.BinaryCodec;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class CorrelationCurve implements AreaRecord {

    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Unique foreign key: at most one curve per correlation.
     */
    @DatabaseField(canBeNull = false, columnDefinition = "integer references correlation(id) on delete cascade",
            foreign = true, unique = true)
    private Correlation correlation;

    @DatabaseField(canBeNull = false, dataType = DataType.BYTE_ARRAY)
    private byte[] data;

    public SignalPair getCorrelation() {
        return (SignalPair) correlation;
    }

    public float[] getCurveData() {
        return BinaryCodec.toFloats(data);
    }

    @Override
    public Integer getId() {
        return id;
    }

    /**
     * Requires a Correlation; any other SignalPair type throws ClassCastException.
     */
    public void setCorrelation(SignalPair correlation) {
        this.correlation = (Correlation) correlation;
    }

    public void setCurveData(double[] data) {
        this.data = BinaryCodec.doublesToBytes(data);
    }

    public void setId(int id) {
        this.id = id;
    }

}
