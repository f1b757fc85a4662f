/*
 * Names operating modes with numeric codes and display labels. fromCode and fromLabel search the
 * constants one by one and return null when nothing matches, and toString shows getLabel.
 */
package app.operating;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum OperatingType {
    UNDEFINED(-1, "undefinedOperatingType", "Undefined") {
    },
    DRIVEBY(0, "driveByOperatingType", "Drive-By"),
    ALPHA(1, "alphaOperatingType", "Alpha") {
    },
    LIFT_AND_SHIFT(2, "liftAndShiftOperatingType", "Lift & Shift or Easyscan"),
    AMI(-2, "amiOperatingType", "AMI"),
    NBIOT(-2, "nbiotOperatingType", "NB-IoT") {
    },
    ALPHA_AND_NBIOT(-2, "alphaAndNbiotOperatingType", "Alpha and NB-IoT") {
        // Overriding getLabel makes this constant read "Alpha & NB-IoT". fromLabel compares the
        // stored field instead, so it matches "Alpha and NB-IoT" and not the returned label.
        @Override
        public String getLabel() {
            return OperatingType.ALPHA.getLabel() + " & " + OperatingType.NBIOT.getLabel();
        }
    };

    private int code;

    @NonNull
    private String label;

    @Nullable
    public static OperatingType fromCode(int code) {
        // Only non-negative codes are searched, so UNDEFINED (-1) and the three constants sharing
        // -2 are never returned. For example, fromCode(2) returns LIFT_AND_SHIFT.
        if (code >= 0) {
            for (OperatingType operatingType : OperatingType.values()) {
                if (operatingType.code == code) {
                    return operatingType;
                }
            }
        }
        return null;
    }

    public static OperatingType fromLabel(String label) {
        for (OperatingType operatingType : OperatingType.values()) {
            if (operatingType.label.equalsIgnoreCase(label)) {
                return operatingType;
            }
        }
        return null;
    }

    public int getCode() {
        return code;
    }

    @NonNull
    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return getLabel();
    }

    OperatingType(int code, @NonNull String key, @NonNull String label) {
        this.code = code;
        this.label = label;
    }
}
