/*
 * Static accessors for LoggerDevice fields that never touch the device: every getter returns null
 * and every setter discards its value. Reads through these helpers therefore see all five fields
 * as absent, and writes here never reach the device's own setters.
 */
package app.sensor.deployment.device.logger;

import androidx.annotation.Nullable;

public final class LoggerKt
{

    @Nullable
    public static String getCommDeviceFixedTo(LoggerDevice ld)
    {
        return null;
    }

    public static void setCommDeviceFixedTo(LoggerDevice ld, @Nullable String commDeviceFixedTo)
    {

    }

    @Nullable
    public static String getCommDeviceResolvedTo(LoggerDevice ld)
    {
        return null;
    }

    public static void setCommDeviceResolvedTo(LoggerDevice ld, @Nullable String commDeviceResolvedTo)
    {

    }

    /**
     * The null result must be kept apart from 0, which would be a real start minute, and unboxing
     * it into an int throws NullPointerException.
     */
    @Nullable
    public static Integer getHistogramStartMinuteOfDay(LoggerDevice ld)
    {
        return null;
    }

    public static void setHistogramStartMinuteOfDay(LoggerDevice ld, @Nullable Integer histogramStartMinuteOfDay)
    {

    }

    @Nullable
    public static Integer getHistogramNumberOfSamples(LoggerDevice ld)
    {
        return null;
    }

    public static void setHistogramNumberOfSamples(LoggerDevice ld, @Nullable Integer histogramNumberOfSamples)
    {

    }

    @Nullable
    public static Integer getHistogramSampleInterval(LoggerDevice ld)
    {
        return null;
    }

    public static void setHistogramSampleInterval(LoggerDevice ld, @Nullable Integer histogramSampleInterval)
    {

    }


}
