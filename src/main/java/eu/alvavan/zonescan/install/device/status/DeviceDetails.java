/*
 * Holds a device's id, name, address and a LogLevel value called record; they are set only in the
 * constructor, which takes the id last, after name, address and record.
 */
package eu.alvavan.zonescan.install.device.status;

import app.log.parse.LogLevel;

public class DeviceDetails {

    private String id;
    private String name;
    private String address;
    private LogLevel record;

    public DeviceDetails(String name, String address, LogLevel record, String id) {

        this.id = id;
        this.name = name;
        this.address = address;
        this.record = record;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public LogLevel getRecord() {
        return record;
    }

    public String getId() {
        return id;
    }
}
