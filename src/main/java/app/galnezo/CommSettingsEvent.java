/*
 * Wraps a CommSettings object so it can be delivered through AlphaListener.onSettings.
 */
package app.galnezo;

import java.util.EventObject;

public class CommSettingsEvent extends EventObject
{
    private CommSettings settings;
    public CommSettingsEvent(Object source, CommSettings settings)
    {
        super(source);
        this.settings = settings;
    }

    public CommSettings getSettings()
    {
        return settings;
    }
}
