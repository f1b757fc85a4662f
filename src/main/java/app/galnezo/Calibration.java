/*
 * Collects the link's version, type flag and status from separate replies into one object. parse
 * takes replies 1, 21 and 45, setFlag takes the result of 54, and a bit mask of the parts seen
 * tells when all three have arrived. reset clears everything for a new run of the chain.
 */
package app.galnezo;

import java.util.Date;

/**
 * The link's own state, gathered in the start-up chain 1 → 54 → 45 and kept up to date by the
 * polled status (45). Replies 1 and 21 carry the info block: byte 1 major and byte 2 minor
 * version, bytes 3-4 the build. Reply 45 carries the link clock (seconds 0-3), the battery in
 * percent (byte 4, signed, negative when unknown) and flags (byte 5, bit 0: clock set). The flag
 * from reply 54 (1: the link answered it) is the type that selects the readout flags.
 */
public class Calibration {
    private static final int VERSION_PART = 1;
    private static final int FLAG_PART = 2;
    private static final int STATUS_PART = 4;

    /**
     * Bit mask of VERSION_PART, FLAG_PART and STATUS_PART received since the last reset; a
     * repeated reply sets the same bit again and changes nothing.
     */
    private int parts;
    private int type;
    private int major;
    private int minor;
    private int build;
    private Date time;
    /**
     * -1 until a status reply arrives, the same value as an unknown battery.
     */
    private int battery = -1;
    private boolean timeOk;

    public void reset() {
        parts = 0;
        type = 0;
        major = 0;
        minor = 0;
        build = 0;
        time = null;
        battery = -1;
        timeOk = false;
    }

    public void parse(Message2 message) {
        switch (message.id) {
            case 1:
            case 21:
                major = message.readUInt8(1);
                minor = message.readUInt8(2);
                build = message.readUInt16(3);
                parts |= VERSION_PART;
                break;
            case 45:
                time = message.readDate(0);
                battery = message.readInt8(4);
                timeOk = (message.readUInt8(5) & 1) != 0;
                parts |= STATUS_PART;
                break;
            // Other reply ids leave both the state and the part mask untouched.
            default:
                break;
        }
    }

    public void setFlag(int flag) {
        type = flag;
        parts |= FLAG_PART;
    }

    /** True once version, flag and status have all been received since the last reset. */
    public boolean isComplete() {
        // Requires all three bits, so one missing part keeps this false; for example, version and
        // status without the flag give 5, not 7.
        return parts == (VERSION_PART | FLAG_PART | STATUS_PART);
    }

    public int getType() {
        return type;
    }

    public Date getTime() {
        return time;
    }

    public boolean isTimeOk() {
        return timeOk;
    }

    /** Version in hundredths: 2.36 is 236. */
    public int getVersion() {
        // Major 2 and minor 5 give 205.
        return major * 100 + minor;
    }

    public int getBattery() {
        return battery;
    }

    public String getDescription() {
        // Minor is padded to two digits, so major 2 and minor 5 print as 2.05, matching
        // getVersion.
        return "version " + major + "." + String.format("%02d", minor) + " build " + build
                + ", type " + type + ", battery " + battery + "%, clock " + time
                + (timeOk ? "" : " (not set)");
    }
}
