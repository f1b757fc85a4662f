/*
 * Declares a repeater deployment built on Deployment with VersionedMeasurement as its first type
 * argument. It adds an optional LoggerDeployment2 link, an optional StorageSlot, and
 * read-operation start and stop times of type TI, each with a setter.
 */
package measurement.repeater;

import androidx.annotation.Nullable;

import app.sensor.deployment.device.Deployment;
import app.sensor.deployment.device.logger.LoggerDeployment2;
import app.device.StorageSlot;

/**
 * @see VersionedMeasurement
 * @param <DT> datetime
 * @param <TI> timeinterval
 */
public interface RepeaterDeployment2<DT, TI> extends Deployment<VersionedMeasurement<DT, TI>, DT> {

	@Nullable LoggerDeployment2<DT> getAlphaDeployment();

	@Nullable StorageSlot getAntennaConnectorType();

	TI getReadOperateStartTime();
	TI getReadOperateStopTime();

	void setAlphaDeployment(LoggerDeployment2<DT> d);

	void setReadOperateStartTime(TI td);

	void setReadOperateStopTime(TI td);

	void setAntennaConnectorType(StorageSlot type);
}
