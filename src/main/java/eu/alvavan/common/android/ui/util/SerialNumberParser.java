/*
 * Turns a scanned or typed serial string into a device type and an integer serial number by trying
 * regular expressions in a fixed order. parseDeviceSerial first tests the alpha pattern of four or
 * five digits, then the repeater pattern of seven digits starting with 1. After that it tries the
 * logger pattern that getLoggerPattern picks from the app type and selection state. The first
 * match wins, null means nothing matched, and short trailing suffixes are cut off before matching.
 */
package eu.alvavan.common.android.ui.util;

import android.content.Context;

import app.sensor.deployment.device.DeviceType;
import app.selection.SelectionManager;
import app.data.export.MeasurementConverter;
import app.util.AppUtils;

public class SerialNumberParser {
    private static org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(SerialNumberParser.class);
    
    /**
     * Pair of device type and serial number returned by parseDeviceSerial; it has no setters.
     */
    public static class SerialParseResult {
        private DeviceType deviceType;
        private Integer serialNumber;
        
        SerialParseResult(DeviceType deviceType, Integer serialNumber) {
            this.deviceType = deviceType;
            this.serialNumber = serialNumber;
        }
        
        public DeviceType getDeviceType() {
            return deviceType;
        }
        
        public Integer getSerialNumber() {
            return serialNumber;
        }
    }
    
    /**
     * For MULTISCAN apps a logger serial has seven digits, or six or seven when isSpecialCompany
     * holds. Otherwise, when isNbiot() is true, it needs nine digits starting with 5; the default
     * is six or seven digits. A null context skips the MULTISCAN branch.
     */
    public static String getLoggerPattern(Context context) {
        
        if(context != null && AppUtils.isAppOneOf(context, AppUtils.ProductType.MULTISCAN)) {
            
            if(MeasurementConverter.isSpecialCompany(context)) {
                return "\\d\\d\\d\\d\\d\\d\\d?";
            } else {
                return "\\d\\d\\d\\d\\d\\d\\d";
            }
        } else if (SelectionManager.getInstance().isNbiot()) {
            return "^5\\d{8}$"; // starts with 5 has 9 numbers
        }
        
        return "\\d\\d\\d\\d\\d\\d\\d?";
    }
    
    private static Integer parseSerial(String deviceString, String pattern) {

        if (deviceString == null) {
            LOG.warn("No device string found");
            throw new IllegalArgumentException("No device string found to parse");
        }

        // ignore a single non-digit character after seven digits
        if (deviceString.matches("\\d\\d\\d\\d\\d\\d\\d\\D")) {
            // E.g. "1234567A" is cut to "1234567" before the pattern test.
            deviceString = deviceString.substring(0, 7);
        }

        // String.matches tests the whole string, so any extra characters give a mismatch rather
        // than a partial match.
        if (deviceString.matches(pattern)) {
            try {
                return Integer.parseInt(deviceString);
            } catch (NumberFormatException ex) {
                LOG.error("could not parse " + deviceString);
            }
        } else {
            LOG.warn("bar code or entered serial numbers recognized but does not match with any of the alpha or repeater patterns");
        }

        return null;
    }

    /**
     *
     * @param deviceString the scanned serial
     * @return the parsed device type and serial, or null if nothing matches
     */
    public static SerialParseResult parseDeviceSerial(Context context, String deviceString) {
        if (deviceString == null || deviceString.isEmpty()) {
            LOG.warn("No device string found");
            return null;
        }

        // Order matters: seven digits starting with 1 fail the alpha pattern and are then taken as
        // a repeater, so the logger check only sees strings the first two rejected. E.g. "1234567"
        // gives REPEATER 1234567, while "2345678" falls through to the logger check.
        Integer serialNumber = parseSerial(deviceString, "\\d\\d\\d\\d\\d?");

        if (serialNumber != null) {
            return new SerialParseResult(DeviceType.ALPHA, serialNumber);
        }

        serialNumber = parseSerial(deviceString, "1\\d\\d\\d\\d\\d\\d");

        if (serialNumber != null) {
            return new SerialParseResult(DeviceType.REPEATER, serialNumber);
        }
        
        serialNumber = parseLoggerSerial(context, deviceString);
        if (serialNumber != null) {
            return new SerialParseResult(DeviceType.LOGGER, serialNumber);
        }
        
        return null;
    }

    public static Integer parseLoggerSerial(Context context, String loggerString) {

        // Without a context the logger pattern cannot be chosen, so null is returned.
        if(context == null) {
            return null;
        }
        
        if (loggerString == null) {
            LOG.warn("No logger string found");
            return null;
        }

        // handle "xxxxxx-1" serial numbers and six digits followed by a non-digit
        if (loggerString.matches("\\d\\d\\d\\d\\d\\d\\D")
                || loggerString.matches("\\d\\d\\d\\d\\d\\d-\\d")) {
            // E.g. "123456-1" and "123456A" both become "123456".
            loggerString = loggerString.substring(0, 6);
        }

        // ignore a single non-digit character after seven digits
        if (loggerString.matches("\\d\\d\\d\\d\\d\\d\\d\\D")) {
            loggerString = loggerString.substring(0, 7);
        }
        
        // The whole string must match the chosen pattern; e.g. with the default pattern "123456"
        // and "1234567" pass, but "12345678" does not.
        if (loggerString.matches(getLoggerPattern(context))) {
            try {
                int loggerSerial = Integer.parseInt(loggerString);
                return loggerSerial;
            } catch (java.lang.NumberFormatException ex) {
                LOG.error("could not parse " + loggerString);
                return null;
            }
        } else {
            LOG.warn("bar code or entered serial numbers recognized but does not match with any of the logger patterns");
            return null;
        }
    }
}
