/*
 * Deployment whose device is a LoggerDevice sharing its DT, plus a logger-count setter.
 */
package app.sensor.deployment.device.logger;

import app.sensor.deployment.device.Deployment;

public interface LoggerDeployment2<DT> extends Deployment<LoggerDevice<DT>, DT>
{
    void setLoggerCount(Integer value);
}
