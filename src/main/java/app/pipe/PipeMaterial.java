/*
 * Lists pipe materials, each with a display label and a table of sound velocities indexed by
 * PipeDiameter ordinal. getSoundVelocity reads the table cell for a given standard diameter. It
 * yields NaN for OTHER, which has no table, and for DIAM_CUSTOM, which has no cell. Most tables
 * fall as the diameter grows, so a wider pipe of the same material gets a lower velocity. Every
 * table must hold exactly one value per standard diameter, 22 in all. A shorter table would throw
 * ArrayIndexOutOfBoundsException for the larger sizes.
 */
package app.pipe;

import androidx.annotation.NonNull;

import java.util.EnumSet;

public enum PipeMaterial {
    /**
     * Entry i belongs to the PipeDiameter of ordinal i, so index 0 is DIAM_18 and index 21 is
     * DIAM_2000.
     */
    CAST_IRON("castIronMaterial", "Cast Iron, Grey Iron", new double[] {
        1400., 1378., 1362., 1354., 1339., 1320., 1310.,
        1292., 1255., 1255., 1226., 1204., 1186., 1145,
        1126., 1100, 1083., 1062., 1050., 1040., 1033., 1030
    }),
    DUCTILE_IRON("ductileIronMaterial", "Ductile Iron", new double[] {
        1440., 1431., 1418., 1402., 1386., 1360., 1340.,
        1320., 1296., 1279., 1228., 1194., 1172., 1130,
        1105., 1082, 1057., 1028., 1010., 985., 965., 955.
    }),
    /**
     * Holds the same values as DUCTILE_IRON and STEEL, but in its own array instance.
     */
    DUCTILE_IRON_CL("ductileIronCLMaterial", "Ductile Iron Cement Lined", new double[] {
        1440., 1431., 1418., 1402., 1386., 1360., 1340.,
        1320., 1296., 1279., 1228., 1194., 1172., 1130,
        1105., 1082, 1057., 1028., 1010., 985., 965., 955.
    }),
    STEEL("steelMaterial", "Steel", new double[] {
        1440., 1431., 1418., 1402., 1386., 1360., 1340.,
        1320., 1296., 1279., 1228., 1194., 1172., 1130,
        1105., 1082, 1057., 1028., 1010., 985., 965., 955.
    }),
    STEEL_CL("steelCLMaterial", "Steel Cement Lined", new double[] {
        1390., 1371., 1359., 1350., 1332., 1303., 1277.,
        1252., 1228., 1205., 1179., 1145., 1116., 1058,
        1040., 1034, 993, 940., 939., 935., 931., 935.
    }),
    COPPER("copperMaterial", "Copper", new double[] {
        1327., 1289., 1253., 1240., 1215., 1196., 1184.,
        1175., 1100., 1085., 1105., 1107., 1065., 1058.,
        1048., 1040., 1025., 1015., 1005., 995., 986., 981
    }),
    LEAD("leadMaterial", "Lead", new double[] {
        1073., 1050., 1038., 1031., 1016., 1000., 990.,
        978., 960, 950., 936., 922., 916., 900,
        886., 877, 862., 852., 840., 829., 820., 815.
    }),
    AC("acMaterial", "Asbestos Cement", new double[] {
        1310., 1303., 1295., 1290., 1265., 1230.,
        1193., 1129., 1085., 1060, 1029, 1010.,
        985., 970., 960., 935., 930., 925., 920.,
        915, 910., 905.
    }),
    PCCP("pccpMaterial", "Prestressed Concrete Cylinder Pipe", new double[] {
        1430., 1408., 1392., 1384., 1369., 1350., 1340.,
        1322., 1285., 1285., 1256., 1234., 1216., 1175,
        1160., 1110, 1077., 1051., 1034., 1000., 964., 940.
    }),
    /**
     * After the first few small sizes the value stays at 483 for every larger diameter.
     */
    UPVC("upvcMaterial", "PVC, UPVC", new double[] {
        559., 503., 497., 494., 487., 483., 483.,
        483., 483., 483., 483., 483., 483., 483,
        483., 483, 483., 483., 483., 483., 483., 483.
    }),
    MDPE("mdpeMaterial", "MDPE, PE80", new double[] {
        425., 379., 376., 375., 375., 372., 373.,
        372., 372., 377., 376., 376., 376., 376,
        375., 374, 335., 335., 335., 335., 335., 335.
    }),
    HDPE("hdpeMaterial", "HDPE, PE100", new double[] {
        466., 462., 458., 454., 452., 408., 408.,
        406., 405., 405., 409., 409., 409., 409,
        409., 408, 366., 364., 364., 364., 364., 364.
    }),
    GRP("grpMaterial", "Glass Reinforced Plastic", new double[] {
        960., 940., 925., 916., 900., 883., 871.,
        858., 840., 830., 819., 783., 783., 767,
        761., 763, 755., 758., 751., 748., 745., 742.
    }),
    PE_AL_PE("PE_AL_PEMaterial", "PE/AL/PE Composite", new double[] {
        981., 971., 968., 962., 954., 947., 941.,
        936., 928., 922., 917., 910., 906., 898,
        892., 887, 880., 873., 869., 863., 858., 855.
    }),
    /**
     * Has no table at all, so every velocity lookup for this material gives NaN.
     */
    OTHER("otherMaterial", "Other", null);

    /**
     * Null only for OTHER; read by getSoundVelocity, which checks for null before indexing.
     */
    private final double[] soundVelocities;
    @NonNull private String label;

    // The set of real materials is built when the class loads; the result is not kept.
    static {
        EnumSet.complementOf(EnumSet.of(PipeMaterial.OTHER));
    }

    private PipeMaterial(@NonNull String key, @NonNull String label, double[] velocities) {
        this.soundVelocities = velocities;
        this.label = label;
    }

    /**
     * Returns the same text as toString.
     */
    public String getLabel() {
        return label;
    }

    /** Returns NaN if this material is not defined for the pipe diameter given. */
    public double getSoundVelocity(PipeDiameter diameter) {
        // Indexes by the diameter's ordinal; for example, STEEL with DIAM_50 (ordinal 4) gives
        // 1386. A null diameter throws NullPointerException here rather than returning NaN.
        return this.soundVelocities != null && diameter != PipeDiameter.DIAM_CUSTOM ? this.soundVelocities[diameter.ordinal()] : Double.NaN;
    }

    @NonNull
    @Override
    public String toString() {
        return label;
    }
}
