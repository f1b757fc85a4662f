/*
 * Names three device actions: edit, replace and merge.
 */
package eu.alvavan.zonescan.install.device;

public enum DeviceAction {
    DEVICE_EDIT,
    DEVICE_REPLACE,
    DEVICE_MERGE;
}
