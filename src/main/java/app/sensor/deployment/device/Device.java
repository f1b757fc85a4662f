/*
 * Field device identified by an int serial number, with a device clock of type DT, an LED colour,
 * and a device state that can be set but has no getter here.
 */
package app.sensor.deployment.device;

import app.device.DeviceState;
import app.device.LedColor;
import app.operating.AreaRecord;

public interface Device<DT> extends AreaRecord
{
    int getSerialNo();

    DT getDeviceTime();

    LedColor getDeviceColor();

    void setDeviceColor(LedColor value);

    void setDeviceTime(DT value);

    void setDeviceState(DeviceState value);
}
