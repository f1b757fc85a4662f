/*
 * Wraps a SatelliteStatus payload so it can be delivered through AlphaListener.onProfile.
 */
package app.galnezo;

import java.util.EventObject;

public class ProfileEvent extends  EventObject
{

    private SatelliteStatus payload;
    public ProfileEvent(Object source, SatelliteStatus payload)
    {
        super(source);
        this.payload = payload;
    }

    public SatelliteStatus getPayload()
    {
        return payload;
    }
}
