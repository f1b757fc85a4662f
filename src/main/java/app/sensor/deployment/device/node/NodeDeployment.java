/*
 * Deployment of a NodeDevice tied to a pipe node. It has optional links to a logger deployment and
 * a repeater deployment that share its DT and TI types, read-operate start and stop times of type
 * TI, and an optional antenna connector slot. The getters for the two links and the connector are
 * nullable, while their setters carry no annotation.
 */
package app.sensor.deployment.device.node;

import androidx.annotation.Nullable;

import app.device.StorageSlot;
import app.pipe.Node2;
import app.sensor.deployment.device.Deployment;
import app.sensor.deployment.device.logger.LoggerDeployment2;
import measurement.repeater.RepeaterDeployment2;

public interface NodeDeployment<DT, TI> extends Deployment<NodeDevice<DT, TI>, DT>
{
    Node2 getPipeNode();

    void setPipeNode(Node2 n);

    @Nullable
    LoggerDeployment2<DT> getAlphaDeployment();

    void setAlphaDeployment(LoggerDeployment2<DT> alphaDeployment);

    @Nullable
    RepeaterDeployment2<DT, TI> getRepeaterDeployment();

    void setRepeaterDeployment(RepeaterDeployment2<DT, TI> alphaDeployment);


    TI getReadOperateStartTime();

    void setReadOperateStartTime(TI value);

    TI getReadOperateStopTime();

    void setReadOperateStopTime(TI value);

    @Nullable
    StorageSlot getAntennaConnectorType();

    void setAntennaConnectorType(StorageSlot antennaConnectorType);
}
