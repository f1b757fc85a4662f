/*
 * Lists the standard pipe diameters, each with its size in millimetres, its nominal size in inches
 * and a text key, plus a DIAM_CUSTOM catch-all. The two lookups map a numeric size back to a
 * constant and fall back to DIAM_CUSTOM when nothing matches. The declaration order is
 * load-bearing: PipeMaterial indexes its sound velocity tables by this enum's ordinal.
 */
package app.pipe;

import androidx.annotation.NonNull;

import java.util.EnumSet;

public enum PipeDiameter {
    /**
     * The 22 standard constants have ordinals 0 to 21, matching the 22 entries of each material
     * table; inserting or reordering constants shifts every material lookup.
     */
    DIAM_18(18., 0.75, "diam18"),
    DIAM_25(25., 1, "diam25"),
    DIAM_32(32., 1.25, "diam32"),
    DIAM_38(38., 1.5, "diam38"),
    DIAM_50(50., 2, "diam50"),
    DIAM_65(65., 2.5, "diam65"),
    DIAM_80(80., 3, "diam80"),
    DIAM_100(100., 4, "diam100"),
    DIAM_125(125., 5, "diam125"),
    DIAM_150(150., 6, "diam150"),
    DIAM_200(200., 8, "diam200"),
    DIAM_250(250., 10, "diam250"),
    DIAM_300(300., 12, "diam300"),
    DIAM_400(400., 16, "diam400"),
    DIAM_500(500., 20, "diam500"),
    DIAM_600(600., 24, "diam600"),
    DIAM_800(800., 32, "diam800"),
    DIAM_1000(1000., 40, "diam1000"),
    DIAM_1200(1200., 48, "diam1200"),
    DIAM_1500(1500., 60, "diam1500"),
    DIAM_1800(1800., 70, "diam1800"),
    DIAM_2000(2000., 78, "diam2000"),
    /**
     * Its 0 mm and 0 inch values mean a lookup for exactly 0 also lands here through the normal
     * match.
     */
    DIAM_CUSTOM(0., 0, "diamCustom");

    private double diameterMm;
    private double diameterInches;
    private String key;

    // The set of standard diameters is built when the class loads; the result is not kept.
    static {
        EnumSet.complementOf(EnumSet.of(DIAM_CUSTOM));
    }

    private PipeDiameter(double diameterMm, double diameterInches, @NonNull String key) {
        this.diameterMm = diameterMm;
        this.diameterInches = diameterInches;
        this.key = key;
    }

    @NonNull
    public static PipeDiameter fromDiameterMm(double diameterMm) {
        for (PipeDiameter d : values()) {
            if (diameterMm == d.getDiameterMm()) {
                return d;
            }
        }

        return DIAM_CUSTOM;
    }

    @NonNull
    public static PipeDiameter fromDiameterInches(double diameterInches) {
        // Matches the nominal inch value exactly: 1.5 gives DIAM_38, while 1.496 (38 mm converted)
        // gives DIAM_CUSTOM.
        for (PipeDiameter d : values()) {
            if (diameterInches == d.getDiameterInches()) {
                return d;
            }
        }

        return DIAM_CUSTOM;
    }

    public double getDiameterInches() {
        return diameterInches;
    }

    public double getDiameterMm() {
        return diameterMm;
    }

    @Override
    public String toString() {
        // Falls back to the constant name only when the key is null.
        return key == null ? name() : key;
    }
}
