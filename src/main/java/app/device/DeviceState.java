/*
 * Lists the lifecycle states a device can be in, each tagged with a string key.
 */
package app.device;

public enum DeviceState {
    DISABLED("deviceStateDisabled"),ADDED("deviceStateAdded"),SYNCHRONIZED("deviceStateSynchronized"),
    DEPLOYED("deviceStateDeployed"),COLLECTED("deviceStateCollected");

    DeviceState(String key) {
    }
}
