/*
 * Start and stop times of an operating window, of type TI.
 */
package app.sensor.deployment.device;

public interface OperateWindow<TI>
{
    TI getOperateStartTime();

    TI getOperateStopTime();
}
