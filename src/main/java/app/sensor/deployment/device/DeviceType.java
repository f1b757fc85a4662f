/*
 * Lists four device kinds, and getLabel maps each one to its lower-case name.
 */
package app.sensor.deployment.device;

public enum DeviceType
{
    ALPHA,
    REPEATER,
    LOGGER,
    GALNEZO;



    public String getLabel()
    {
        String label;
        // Every current constant has a case, so the default branch is reached only if a constant
        // is added without one; it then throws instead of returning null.
        switch (this)
        {
            case ALPHA:
                label = "alpha";
                break;
            case REPEATER:
                label = "repeater";
                break;
            case LOGGER:
                label = "logger";
                break;
            case GALNEZO:
                label = "galnezo";
                break;
            default:
                throw new UnsupportedOperationException();
        }
        return label;
    }
}
