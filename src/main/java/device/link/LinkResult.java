/*
 * Outcomes of Device.receive: success, device lookup or availability failures, or error.
 */
package device.link;

public enum LinkResult {
    OK,
    REMOTE_DEVICE_NOT_FOUND,
    CONNECTIONDEVICE_NOT_AVAILABLE,
    REMOTE_DEVICE_NOT_IN_LIST,
    ERROR
}
