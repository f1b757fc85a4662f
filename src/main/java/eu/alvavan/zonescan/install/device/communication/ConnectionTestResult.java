package eu.alvavan.zonescan.install.device.communication;

import app.settings.sync.ConnectionType;

/**
 * Holder for one connection test outcome. Fields stay 0 or null until set. Setters return this for
 * chaining, except setPayload.
 */
public class ConnectionTestResult {

    /**
     * The type of the request
     */
    private ConnectionType type;

    /**
     * The serial number of the transmitting device
     */
    private int serialNo;

    /**
     * The remote serial number
     */
    private int remoteSerialNo;

    /**
     * The RSSI of the transmitting device
     */
    private int rssi;

    /**
     * The index of the antenna
     */
    private int antennaIndex;

    /**
     * The payload if there was some additional data
     */
    private Object payload;

    public ConnectionType getType() {
        return type;
    }

    /**
     * Only the type and payload are readable outside this package; the other getters are
     * package-private.
     */
    int getSerialNo() {
        return serialNo;
    }

    int getAntennaIndex() {
        return antennaIndex;
    }

    int getRemoteSerialNo() {
        return remoteSerialNo;
    }

    public Object getPayload() {
        return payload;
    }

    int getRssi() {
        return rssi;
    }

    public ConnectionTestResult setType(ConnectionType type) {
        this.type = type;
        return this;
    }

    public ConnectionTestResult setSerialNo(int serialNo) {
        this.serialNo = serialNo;
        return this;
    }

    public ConnectionTestResult setAntennaIndex(int antennaIndex) {
        this.antennaIndex = antennaIndex;
        return this;
    }

    public ConnectionTestResult setRemoteSerialNo(int remoteSerialNo) {
        this.remoteSerialNo = remoteSerialNo;
        return this;
    }

    /**
     * Package-private and returns void, so it cannot be chained like the public setters.
     */
    void setPayload(Object payload) {
        this.payload = payload;
    }

    public ConnectionTestResult setRssi(int rssi) {
        this.rssi = rssi;
        return this;
    }
}
