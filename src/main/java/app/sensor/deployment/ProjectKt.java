/*
 * Static helpers keyed on a Project2 argument that never read or change that project: the getters
 * return the shared Project2 constants, so every project sees identical limits and counts. The
 * parameter is the raw Project2 type, so projects of any date-time type are accepted.
 */
package app.sensor.deployment;

public final class ProjectKt
{

    /**
     * Always throws UnsupportedOperationException, whatever the project or value.
     */
    public static void setName(Project2 project, String value)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Fixed false; no project state is consulted.
     */
    public static boolean isArchived(Project2 project)
    {
        return false;
    }

    /**
     * Always false, even if the project's own isSuppressPelriRoOlderThanTwoYears returns true.
     */
    public static boolean isSuppressPelriRoOlderThanTwoYears(Project2 project)
    {
        return false;
    }

    /**
     * Resolves to -30.0 through defaultMinTempLimit and minTempLimit.
     */
    public static Double getMinTempAlarm(Project2 project)
    {
        return Project2.minTempAlarm;
    }

    /**
     * Resolves to 70.0 through the same chain on the maximum side.
     */
    public static Double getMaxTempAlarm(Project2 project)
    {
        return Project2.maxTempAlarm;
    }

    public static Integer getMinCount(Project2 project)
    {
        return Project2.minCount;
    }

    public static Integer getMaxCount(Project2 project)
    {
        return Project2.maxCount;
    }

    /**
     * Empty body: the date is discarded, and the project's own setLastAmiRecordingImport is not
     * called.
     */
    public static void setLastAmiRecordingImport(Project2 project, Object date)
    {

    }

    public static Integer getThresholdCount(Project2 project)
    {
        return Project2.thresholdCount;
    }

    public static Integer getMaxThresholdCount(Project2 project)
    {
        return Project2.maxThresholdCount;
    }

    public static Integer getUnitCount(Project2 project)
    {
        return Project2.unitCount;
    }

    /**
     * Returns 4, while getStepCount and getStepCountLimit both return 8.
     */
    public static Integer getStepCountDefault(Project2 project)
    {
        return Project2.stepCountDefault;
    }

    public static Integer getStepCount(Project2 project)
    {
        return Project2.stepCount;
    }

    public static Integer getStepCountLimit(Project2 project)
    {
        return Project2.stepCountLimit;
    }

    public static Integer getDefaultStepCount(Project2 project)
    {
        return Project2.defaultStepCount;
    }

    public static Double getDefaultMinTempLimit(Project2 project)
    {
        return Project2.defaultMinTempLimit;
    }

    public static Double getDefaultMaxTempLimit(Project2 project)
    {
        return Project2.defaultMaxTempLimit;
    }

    public static Double getMinTempLimit(Project2 project)
    {
        return Project2.minTempLimit;
    }

    public static Double getMaxTempLimit(Project2 project)
    {
        return Project2.maxTempLimit;
    }


    public static Integer getDefaultMinCount(Project2 project)
    {
        return Project2.defaultMinCount;
    }

    public static Integer getDefaultMaxCount(Project2 project)
    {
        return Project2.defaultMaxCount;
    }

    /**
     * Returns 2 through defaultMinCount, whereas getUnitCount returns 1.
     */
    public static Integer getDefaultUnitCount(Project2 project)
    {
        return Project2.defaultUnitCount;
    }

    public static Integer getThresholdMinCount(Project2 project)
    {
        return Project2.thresholdMinCount;
    }

    public static Integer getThresholdMaxCount(Project2 project)
    {
        return Project2.thresholdMaxCount;
    }
}
