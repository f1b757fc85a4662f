package app.selection;

import app.sensor.deployment.device.Deployment;
import app.sensor.deployment.device.Measurement2;
import app.sensor.deployment.device.node.geometry.SignalPair;

import java.util.Date;

/**
 * Listener interface for the selection manager.
 */
public interface SelectionListener {

    /**
     * Called on project, area or date change.
     *
     * @param projectName the current project
     * @param areaName     the current area
     * @param selectedDate the current date
     */
    void onSelectionChanged(String projectName, String areaName, Date selectedDate);

    /**
     * Called on measurement or correlation selection change.
     *
     * @param deployment  the current deployment
     * @param measurement the current measurement
     * @param correlation the current correlation
     */
    void onMeasurementChanged(Deployment deployment, Measurement2 measurement, SignalPair correlation);

}
