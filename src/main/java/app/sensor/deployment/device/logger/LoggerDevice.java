/*
 * Logger device that adds a version, an AlphaModel type, local GPS time, a timezone offset,
 * histogram settings and communication-device fields to Device. The timezone, histogram and
 * communication setters accept null. LoggerKt offers static getters for the same fields, and they
 * return null.
 */
package app.sensor.deployment.device.logger;

import androidx.annotation.Nullable;

import app.device.AlphaModel;
import app.sensor.deployment.device.Device;

public interface LoggerDevice<DT> extends Device<DT>
{
    Integer getVersion();

    void setVersion(Integer value);

    AlphaModel getType();

    void setType(AlphaModel value);

    void setLastGpsTimeLocal(DT value);

    void setTimezoneOffsetMinutes(@Nullable Integer value);

    void setHistogramStartMinuteOfDay(@Nullable Integer value);

    void setHistogramSampleInterval(@Nullable Integer value);

    void setHistogramNumberOfSamples(@Nullable Integer value);

    void setCommDeviceFixedTo(@Nullable String value);

    void setCommDeviceResolvedTo(@Nullable String value);
}
