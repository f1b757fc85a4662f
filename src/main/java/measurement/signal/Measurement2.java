/*
 * Describes a measurement that extends the base device Measurement2 of the same simple name. It
 * adds leak, amplitude, bandwidth and RSSI values, raw histogram bytes with a count, an optional
 * sound signal and optional NB-IoT parameters. It also has setters that link a repeater deployment
 * and a logger deployment. DT is the datetime type shared with the sound signal, the NB-IoT fields
 * and both deployments; TI appears only in the repeater deployment setter.
 */
package measurement.signal;

import androidx.annotation.Nullable;

import app.sensor.deployment.device.logger.LoggerDeployment2;
import measurement.repeater.RepeaterDeployment2;
import app.sound2.DeviceType;

/**
 * Measurement with histogram and sound signal data
 * @param <DT> datetime
 * @param <TI> time interval
 */
public interface Measurement2<DT, TI> extends app.sensor.deployment.device.Measurement2<DT> {

    int getLeakValue();

    Double getAmpLevel();

    @Nullable
    Integer getRssi();

    @Nullable SignalMeasurement<DT> getSoundSignal();

    Double getLeakScore();

    Double getBandwidth();

    @Nullable MeasurementFields<DT> getNbiotLoggerMeasurement();

    byte[] getHistogramData();

    /**
     * Gives an int view of the same data as getHistogramData;
     * HistogramMeasurementKt.decodeHistogram offers a codec-based decoding of those bytes.
     */
    int[] getHistogramAsIntArray();

    @Nullable
    Integer getHistMeasCount();

    void setAmpLevel(Double i);

    void setRssi(@Nullable Integer i);

    void setVersionNo(Integer v);

    @Deprecated
    @Nullable DT getMeasStopTime();

    int getSamplingTime();

    void setSamplingTime(int t);

    void setAlphaDeployment(LoggerDeployment2<DT> d);

    @Deprecated
    void setMeasStopTime(@Nullable DT d);

    void setLat(double l);

    void setLon(double l);

    void setLowestDecibel(Float l);

    void setPeakDecibel(Float p);


    void setRepeaterDeployment(RepeaterDeployment2<DT, TI> d);

    void setBandwidth(Double b);

    void setLeakValue(int l);

    void setTransferTime(DT d);

    void setHistMeasCount(@Nullable Integer l);

    void setGpsQuality(Integer q);

    void setTransferUnitNo(Integer u);

    void setUserName(String u);

    void setTransferUnitType(DeviceType u);
}
