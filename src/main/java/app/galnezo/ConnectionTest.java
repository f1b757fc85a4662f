package app.galnezo;

/**
 * Data class to hold values from connection test. 
 */
public class ConnectionTest {

    /** The test session state */
    public enum TestState {
        /** No test is active. */
        STOP,
        SEARCHING_MASTER,
        /** Wait for good or bad connection status. */
        WAITING,
        /** Test finished. Show result */
        RESULT };
        
    /**
     * Progress reaches 100 once this many packets have arrived.
     */
    private int packetsExpected = 12;
    private int packetsReceived;
    private int mode;
    private int quality;
    private int delay;
    private int remoteRssi;
    private ConnectionTest.TestState state = ConnectionTest.TestState.STOP;
    
    /**
     * Return the quality of the remote logger connection. 
     * @return quality level 0..3
     */
    public int getQuality() {
        return quality;
    }

    public double getProgress() {
        // Capped at 100: 6 of 12 packets gives 50.0, and 15 of 12 gives 100.
        if (packetsReceived >= packetsExpected) {
            return 100;
        }
        return (packetsReceived * 100.0) / packetsExpected;
    }

    public ConnectionTest.TestState getState() {
        return state;
    }

    public int getMode() {
        return mode;
    }

    public int getDelay() {
        return delay;
    }

    /**
     * Return the last received RSSI level of the remote logger.
     * @return RSSI value
     */
    public int getRemoteRssi() {
        return remoteRssi;
    }

    /**
     * Return the logger version to setup the function of the connection test. 
     * @return logger version
     */
    public int getVersion() {
        // Mode 101 maps to version 4; every other mode maps to 1.
        return 101 == mode ? 4 : 1;
    }

    public void setState(ConnectionTest.TestState state) {
        this.state = state;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
    
    public void setDelay(int delay) {
        this.delay = delay;
    }
    
    /**
     * Evaluate current test result from response message
     * @param msg the received message with firmware version 1.xx or, 
     * in the case of ping test, 4.xx.
     */
    public void parseResponse(Message2 msg) {
        LoggerInfo logger = new LoggerInfo(msg);
        // A zero logger number resets the packet count and RSSI instead of counting a packet.
        if (logger.loggerNumber != 0) {
            packetsReceived++;
            int rssi = msg.readUInt8(35);
            remoteRssi = rssi;
            // The byte is read as signed: 200 becomes -56.
            if (rssi > 127) {
                rssi -= 256;
                remoteRssi = rssi;
            }
            // check remote RSSI
            if (logger.loggerNumber < 100000) {
                // Below logger number 100000, a negative byte at offset 24 overrides the RSSI from
                // offset 35; a non-negative one leaves it.
                int rssi2 = msg.readUInt8(24);
                if (rssi2 > 127) {
                    rssi2 -= 256;
                    remoteRssi = rssi2;
                }
                quality = msg.readUInt16(22);
                // Out-of-range values fall back to 0, so quality stays within 0..3.
                if (quality < 0 || quality > 3) {
                    quality = 0;
                }
            }
            if (101 == mode) {
                // Mode 101 overrides the value above with bits 12 and 13 of the word at offset 20;
                // for example, 0x2000 gives 2.
                quality = msg.readUInt16(20) >> 12 & 3;
            }
        } else {
            packetsReceived = 0;
            remoteRssi = 0;
        }
    }
    
    /**
     * Skip over the response in an old style firmware version.
     * @param msg The received message
     */
    public void skipResponse(Message2 msg) {
        // the parsed logger information is not used
        new LoggerInfo(msg);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Connection test ");
        // While waiting, the delay is printed instead of the state name.
        sb.append(getState() != TestState.WAITING 
                ? getState() 
                : "Waiting: " + getDelay());
        sb.append(" Remote RSSI ");
        sb.append(getRemoteRssi());
        sb.append(" Test: ");
        sb.append((int)getProgress());
        sb.append("%");
        return sb.toString();
    }
}
