/*
 * Classifies a SignalPair by the audio encodings of its two signals, comparing each against
 * AudioEncoding.HIGH_COMPR.
 */
package app.sensor.deployment.device.node.geometry;

import measurement.signal.SignalMeasurement;
import app.sound2.AudioEncoding;

public final class SoundSignalKt
{
    public static boolean isSignalPairSuppressed(SignalPair sp)
    {
        // A pair counts as suppressed when neither signal is high-compression
        return isNeitherHighCompression(sp);
    }

    /**
     * True only when both signals are high-compression; a pair with exactly one is neither this
     * nor suppressed. The check short-circuits, so signal 2 is never read when signal 1 is not
     * HIGH_COMPR, and a null signal 1 throws NullPointerException.
     */
    public static boolean isBothHighCompression(SignalPair sp)
    {
        return sp.getSoundSignal1().getSoundSignalType() == AudioEncoding.HIGH_COMPR
            && sp.getSoundSignal2().getSoundSignalType() == AudioEncoding.HIGH_COMPR;
    }


    public static boolean isNeitherHighCompression(SignalPair<?> sp)
    {
        return isNeitherHighCompressionPair(sp.getSoundSignal1(), sp.getSoundSignal2());
    }

    /**
     * Also short-circuits, so a null second measurement throws only when the first is not
     * HIGH_COMPR, and a mixed pair returns false.
     */
    public static boolean isNeitherHighCompressionPair(SignalMeasurement<?> sp1, SignalMeasurement<?> sp2)
    {
        return sp1.getSoundSignalType() != AudioEncoding.HIGH_COMPR
            && sp2.getSoundSignalType() != AudioEncoding.HIGH_COMPR;
    }

}
