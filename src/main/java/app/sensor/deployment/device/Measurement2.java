/*
 * Deployment reading that holds start and read times of type DT, plus boxed battery voltage and
 * minimum and maximum temperatures. The deployment link is set from a Deployment object but read
 * back only as an Integer id.
 */
package app.sensor.deployment.device;

import androidx.annotation.NonNull;

import app.operating.AreaRecord;

public interface Measurement2<DT> extends AreaRecord
{
    Integer getDeploymentId();

    void setDeployment(@NonNull Deployment<?, ?> deployment);

    DT getMeasStartTime();

    void setMeasStartTime(@NonNull DT measTime);

    Double getBattVoltage();

    void setReadTime(DT measTime);

    void setTempMin(Double value);

    void setBattVoltage(Double value);

    void setTempMax(Double value);

    Double getTempMin();

    Double getTempMax();
}
