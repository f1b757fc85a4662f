package eu.alvavan.common.android.model.db;

import app.operating.AreaRecord;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * At most one histogram per measurement, enforced by the unique foreign key, and deleted together
 * with the measurement.
 */
@DatabaseTable
public class MeasurementHistogram implements AreaRecord {

    /**
     * Generated id of the database entity
     */
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Measurement related to the histogram
     */
    @DatabaseField(canBeNull = false,
            columnDefinition = "integer references measurement(id) on delete cascade",
            foreign = true,
            unique = true)
    private Measurement measurement;

    /**
     * Histogram bytes
     */
    @DatabaseField(canBeNull = false, dataType = DataType.BYTE_ARRAY)
    private byte[] histogramData;

    /**
     * Set histogram integers
     */
    public void setHistogramData(int[] soundSignal) {
        // Each int is stored as two bytes, low byte first; bits above 16 are dropped. For example,
        // 300 (0x012C) becomes [0x2C, 0x01], and 70000 reads back as 4464.
        final int bytesPerInt = 2;
        this.histogramData = new byte[soundSignal.length * bytesPerInt];
        for (int i = 0; i < soundSignal.length; i++) {
            // Mask last byte, add it to the byteArray first
            this.histogramData[i * bytesPerInt] = (byte) (soundSignal[i] & 0xFF);
            // Mask forelast byte and shift it right by one byte
            this.histogramData[i * bytesPerInt + 1] = (byte) ((soundSignal[i] & 0xFF00) >> 8);
        }
    }

    public byte[] getRawData() {
        return this.histogramData;
    }

    /**
     * Stored as given, without checking the length or copying the array.
     */
    public void setRawData(byte[] histogramData) {
        this.histogramData = histogramData;
    }

    /**
     * Returns histogram integers
     */
    public int[] getHistogramData() {
        // Assign data to int array and combine every two byte values
        int[] ints = new int[this.histogramData.length / 2];
        // An odd trailing byte is ignored. Values come back in 0..65535, so a stored -1 reads back
        // as 65535.
        for (int i = 0; i < ints.length; i++) {
            // Add the first and the second received byte and shift it back to
            // restore full int value range
            ints[i] = (histogramData[i * 2] & 0xFF) | ((histogramData[i * 2 + 1] & 0xFF) << 8);
        }
        return ints;
    }

    public MeasurementHistogram(int[] data) {
        setHistogramData(data);
    }

    public MeasurementHistogram() {
    }

    public Measurement getMeasurement() {
        return measurement;
    }

    public void setMeasurement(Measurement measurement) {
        this.measurement = measurement;
    }

    @Override
    public Integer getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

}
