/*
 * Marker type: an AreaRecord with no members of its own.
 */
package app.sensor.deployment.device;

import app.operating.AreaRecord;

public interface Entity extends AreaRecord
{
}
