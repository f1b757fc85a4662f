/*
 * Static defaults for NodeDeployment: both linked-deployment getters return null, and
 * setLoggerCountDefault ignores its count.
 */
package app.sensor.deployment.device.node;

public final class NodeKt
{
    public static Object getAlphaDeploymentDefault(NodeDeployment l)
    {
        return null;
    }

    public static Object getRepeaterDeploymentDefault(NodeDeployment l)
    {
        return null;
    }

    public static void setLoggerCountDefault(NodeDeployment l, int loggerCount)
    {
    }

}
