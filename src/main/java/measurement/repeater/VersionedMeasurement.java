/*
 * Describes a device that also has an operate window in TI, adding a LegacyScanModel type and a
 * major and minor version, each with a getter and a setter.
 */
package measurement.repeater;

import app.sensor.deployment.device.Device;
import app.sensor.deployment.device.OperateWindow;
import app.device.LegacyScanModel;

public interface VersionedMeasurement<DT, TI> extends Device<DT>, OperateWindow<TI> {
	LegacyScanModel getType();

	Integer getVersion();

	Integer getMinorVersion();

	void setType(LegacyScanModel type);

	void setVersion(Integer v);

	void setMinorVersion(Integer v);
}
