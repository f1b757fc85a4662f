/*
 * Project record contract, generic over the date-time type DT used for its calculation-run and
 * import timestamps, plus shared constants for temperature limits and counts. Interface fields are
 * implicitly static and final, and several are plain aliases of earlier ones, so changing a base
 * value moves every alias that chains from it. ProjectKt hands these constants back unchanged to
 * callers.
 */
package app.sensor.deployment;

import androidx.annotation.NonNull;

import app.operating.AreaRecord;
import app.operating.OperatingType;
import app.pipe.PipeDiameter;
import app.pipe.PipeMaterial;

import java.util.Collection;

public interface Project2<DT> extends AreaRecord
{
    Double minTempLimit = -30.;
    Double maxTempLimit = 70.;

    /**
     * The defaults equal the limits, so the alarm bounds below also resolve to -30.0 and 70.0.
     */
    Double defaultMinTempLimit = minTempLimit;
    Double defaultMaxTempLimit = maxTempLimit;

    Double minTempAlarm = defaultMinTempLimit;
    Double maxTempAlarm = defaultMaxTempLimit;

    Integer minCount = 2;
    Integer maxCount = 4;
    Integer defaultMinCount = minCount;
    Integer defaultMaxCount = maxCount;

    Integer thresholdCount = 3;
    Integer maxThresholdCount = 6;
    Integer thresholdMinCount = thresholdCount;
    Integer thresholdMaxCount = maxThresholdCount;

    /**
     * Resolves through defaultMaxCount to maxCount, so stepCountDefault and defaultStepCount are
     * 4, while stepCount takes the limit, 8.
     */
    Integer stepCountDefault = defaultMaxCount;
    Integer stepCountLimit = 8;
    Integer defaultStepCount = stepCountDefault;
    Integer stepCount = stepCountLimit;

    Integer unitCount = 1;
    /**
     * Chains to defaultMinCount and so is 2, not unitCount's 1.
     */
    Integer defaultUnitCount = defaultMinCount;

    @NonNull
    String getName();
    void setName(@NonNull String name);

    @NonNull
    OperatingType getOperatingType();
    void setOperatingType(@NonNull OperatingType operatingType);


    @NonNull
    String getTimeZoneId();

    double getSoundVelocity();

    void setPipeDiameter(PipeDiameter pipeDiameter);

    void setPipeMaterial(PipeMaterial pipeMaterial);

    boolean isSuppressPelriRoOlderThanTwoYears();

    DT getLastCalculationRun();

    void setLastAmiRecordingImport(DT lastCalculationRun);

    void setLastCalculationRun(@NonNull DT lastCalculationRun);

    void setSoundVelocity(double soundVelocity);

    Collection<? extends Area2> getAreas();
}
