/*
 * Classifies scan devices by serial number: each constant overrides matchesSerial with its own
 * ranges, and fromSerial returns the first constant whose ranges contain the serial, or null. The
 * ranges of the six constants do not overlap, so declaration order does not change which model is
 * found. fromIndex and getOrdinal pair up through declaration position, and toString gives the
 * display name.
 */
package app.device;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

@SuppressWarnings("unused")
public enum ScanModel {

    ZS800("ZS 800", "zs_800") {
        @Override
        public boolean matchesSerial(int serialNumber) {
            return serialNumber >= 100001 && serialNumber <= 389999;
        }
    },
    ZS820("ZS 820", "zs_820") {
        @Override
        public boolean matchesSerial(int serialNumber) {
            return serialNumber >= 400001 && serialNumber <= 799999;
        }
    },
    HISCAN("HISCAN", "hiscan") {
        @Override
        public boolean matchesSerial(int serialNumber) {
            return serialNumber >= 4300000 && serialNumber <= 4799999;
        }
    },
    EASYSCAN("EASYSCAN", "zs_820") {
        @Override
        public boolean matchesSerial(int serialNumber) {
            // EASYSCAN and MULTISCAN alternate in bands of 50000 serials from 2300000 to 2799999.
            // For example, 2360000 falls in 2350000–2399999 and so belongs to MULTISCAN.
            return  (serialNumber >= 2300000 && serialNumber <= 2349999) ||
                    (serialNumber >= 2400000 && serialNumber <= 2449999) ||
                    (serialNumber >= 2500000 && serialNumber <= 2549999) ||
                    (serialNumber >= 2600000 && serialNumber <= 2649999) ||
                    (serialNumber >= 2700000 && serialNumber <= 2749999);
        }
    },
    MULTISCAN("MULTISCAN", "zs_820") {
        @Override
        public boolean matchesSerial(int serialNumber) {
            return  (serialNumber >= 2350000 && serialNumber <= 2399999) ||
                    (serialNumber >= 2450000 && serialNumber <= 2499999) ||
                    (serialNumber >= 2550000 && serialNumber <= 2599999) ||
                    (serialNumber >= 2650000 && serialNumber <= 2699999) ||
                    (serialNumber >= 2750000 && serialNumber <= 2799999);
        }
    },
    NBIOT("NB-IoT", "nbiot") {
        @Override
        public boolean matchesSerial(int serialNumber) {
            // The upper bound is exclusive: 500000000 + 16777216 = 516777216, so serials 500000000
            // through 516777215 match.
            return serialNumber >= 500000000 && serialNumber < 500000000 + (0x1 << 24);
        }
    };

    @Nullable
    public static ScanModel fromSerial(int serialNumber) {
        for (ScanModel model : ScanModel.values()) {
            if (model.matchesSerial(serialNumber)) {
                return model;
            }
        }
        return null;
    }

    @NonNull
    public static ScanModel fromIndex(int index) {
        // An index outside 0..5 throws ArrayIndexOutOfBoundsException, and reordering the
        // constants changes which model each index means.
        return Objects.requireNonNull(ScanModel.values()[index]);
    }

    public abstract boolean matchesSerial(int serialNumber);

    /**
     * The code is not unique: EASYSCAN and MULTISCAN share "zs_820" with ZS820, so a code cannot
     * be mapped back to one model.
     */
    private String code;

    @NonNull
    private String displayName;

    public int getOrdinal() {
        return ScanModel.this.ordinal();
    }

    public String getCode() {
        return code;
    }

    @Override
    @NonNull
    public String toString() {
        return displayName;
    }

    ScanModel(@NonNull String displayName, String code) {
        this.displayName = displayName;
        this.code = code;
    }
}
