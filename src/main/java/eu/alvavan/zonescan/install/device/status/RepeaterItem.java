/*
 * Repeater row that counts as assigned only when a linked alpha serial is known, and that turns
 * that serial and its antenna connector into display text.
 */
package eu.alvavan.zonescan.install.device.status;

import android.content.Context;

import app.device.StorageSlot;

import app.sensor.deployment.device.DeviceType;

import eu.alvavan.zonescan.install.R;

public class RepeaterItem extends DeviceItem {

    private Integer alphaSerial;
    private StorageSlot antennaConnector;

    RepeaterItem(DeviceType deviceType, Integer id, Integer serialNo) {
        super(deviceType, id, serialNo);
    }

    @Override
    public boolean isAssigned() {
        return alphaSerial != null;
    }

    public String getAssignmentText(Context context) {
        // Uses the alpha template with the serial when one is set, otherwise the not-assigned
        // text.
        return "" + (alphaSerial != null ? String.format(context.getString(R.string.Assigned_To_Alpha), alphaSerial) :
                context.getString(R.string.Device_Not_Assigned));
    }

    public String getAntennaText(Context context) {
        // Shows the connector label, or "-" when no connector was recorded.
        return antennaConnector != null ? antennaConnector.getLabel() : "-";
    }

    void setAlphaSerial(Integer alphaSerial) {
        this.alphaSerial = alphaSerial;
    }

    void setAntennaConnector(StorageSlot antennaConnector) {
        this.antennaConnector = antennaConnector;
    }

}
