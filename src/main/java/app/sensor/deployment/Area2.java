/*
 * Named area record that can also report the project it belongs to.
 */
package app.sensor.deployment;

import app.operating.AreaRecord;

public interface Area2 extends AreaRecord, ProjectHolder
{
    String getName();

    void setName(String s);

}
