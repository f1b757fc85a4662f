/*
 * Static fallbacks for Deployment: only setPositionIfEmpty acts, while the others return zero or
 * ignore their arguments.
 */
package app.sensor.deployment.device;

public final class DeviceKt
{
    public static int getReachabilityCountDefault(Deployment p)
    {
        return 0;
    }

    /**
     * A position that is null or has length zero is replaced, and one holding only spaces is kept.
     * A null value argument is passed straight on to setPosition.
     */
    public static void setPositionIfEmpty(Deployment p, String value)
    {
        String v = p.getPosition();
        if (v == null || v.isEmpty())
        {
            p.setPosition(value);
        }
    }


    public static void setReachabilityCountDefault(Deployment p, int count)
    {
        // No implementation
    }

    public static void setGpsQualityDefault(Deployment p, int value)
    {
        // No implementation
    }

    public static void setRssiDefault(Deployment p, int value)
    {
        // No implementation
    }

}
