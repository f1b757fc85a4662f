/*
 * Geometry that also carries two sound-signal measurements, each as an id and as an object.
 */
package app.sensor.deployment.device.node.geometry;

import measurement.signal.SignalMeasurement;

public interface SignalPair<DT> extends Geometry
{

    Integer getSoundSignalId1();

    Integer getSoundSignalId2();

    SignalMeasurement<?> getSoundSignal1();

    SignalMeasurement<?> getSoundSignal2();

}
