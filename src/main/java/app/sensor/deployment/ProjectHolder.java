/*
 * Gives access to the owning project, leaving its date-time type open.
 */
package app.sensor.deployment;

public interface ProjectHolder
{
    Project2<?> getProject();
}
