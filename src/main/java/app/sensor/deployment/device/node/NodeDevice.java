/*
 * Node device that combines Device with an OperateWindow of type TI and adds a ScanModel type plus
 * major and minor version numbers.
 */
package app.sensor.deployment.device.node;

import app.device.ScanModel;
import app.sensor.deployment.device.Device;
import app.sensor.deployment.device.OperateWindow;

public interface NodeDevice<DT, TI> extends Device<DT>, OperateWindow<TI>
{
    ScanModel getType();

    void setType(ScanModel value);

    Integer getVersion();

    void setVersion(Integer value);

    Integer getMinorVersion();

    void setMinorVersion(Integer value);
}
