/*
 * Logger row that adds the serials of a linked alpha and repeater, an antenna connector and NB-IoT
 * info. Each text method and isAssigned checks SelectionManager's NB-IoT flag each time it is
 * called, not when the item is built. If the mode changes, existing items switch between the
 * NB-IoT fields and the radio fields.
 */
package eu.alvavan.zonescan.install.device.status;

import android.content.Context;

import app.device.StorageSlot;

import app.sensor.deployment.device.DeviceType;

import app.selection.SelectionManager;

import eu.alvavan.zonescan.install.R;

public class LoggerItem extends DeviceItem {

    private Integer alphaSerial;
    private Integer repeaterSerial;
    private StorageSlot antennaConnector;
    private NbIotInfo info;

    LoggerItem(DeviceType deviceType, Integer id, Integer serialNo) {
        super(deviceType, id, serialNo);
    }

    @Override
    public boolean isAssigned() {
        // In NB-IoT mode every logger counts as assigned; otherwise it needs at least one link
        // serial.
        return SelectionManager.getInstance().isNbiot() || (repeaterSerial != null) || (alphaSerial != null);
    }

    /**
     * NB-IoT mode formats the signal power into the localized template; radio mode shows the
     * connector label. Either one gives "-" when its source is missing.
     */
    public String getSignalText(Context context) {
        return SelectionManager.getInstance().isNbiot() ?
                (info != null ? String.format(context.getString(R.string.NbIoT_Signal_Power), info.getSignalPower()) : "-") :
                (antennaConnector != null ? antennaConnector.getLabel() : "-");
    }

    /**
     * In radio mode, a logger with both serials gets the repeater-via-alpha text. With only an
     * alpha serial it gets the alpha text, and with only a repeater serial, for example 12, it
     * gets the repeater text with 12. With neither it gets the not-assigned text.
     */
    public String getAssignmentText(Context context) {
        return SelectionManager.getInstance().isNbiot() ?
                (info != null ? String.format(context.getString(R.string.NbIoT_Reg_Info), info.getRegStatus(), info.getRegDetails()) : "-") :
                (repeaterSerial != null && alphaSerial != null) ?
                String.format(context.getString(R.string.Assigned_To_Repeater_via_Alpha), repeaterSerial, alphaSerial) :
                (alphaSerial != null) ?
                        String.format(context.getString(R.string.Assigned_To_Alpha), alphaSerial) :
                ((repeaterSerial != null) ? String.format(context.getString(R.string.Assigned_To_Repeater), repeaterSerial) :
                        context.getString(R.string.Device_Not_Assigned));
    }

    void setAlphaSerial(Integer alphaSerial) {
        this.alphaSerial = alphaSerial;
    }

    void setAntennaConnector(StorageSlot antennaConnector) {
        this.antennaConnector = antennaConnector;
    }

    public void setInfo(NbIotInfo info) {
        this.info = info;
    }

    void setRepeaterSerial(Integer repeaterSerial) {
        this.repeaterSerial = repeaterSerial;
    }

}
