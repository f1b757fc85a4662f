/*
 * Logger measurement that adds write-only humidity extremes with their temperatures, a battery
 * level, and the day's charged and discharged totals in mAh.
 */
package app.sensor.deployment.device.logger;

import app.sensor.deployment.device.Measurement2;

public interface LoggerStatus<DT> extends Measurement2<DT>
{
    void setMinHumidity(Integer value);

    void setMaxHumidity(Integer value);

    void setBatteryLevel(Integer value);

    void setDischargedToday_mAh(Integer value);

    void setChargedToday_mAh(Integer value);

    void setMaxHumidityTemp(Double value);

    void setMinHumidityTemp(Double value);


}
