/*
 * Maps Alpha device models to numeric ids and display names. The static lookups search every
 * constant in turn and return null when nothing matches, and toString yields the display name.
 */
package app.device;

import androidx.annotation.NonNull;

@SuppressWarnings("unused")
public enum AlphaModel {
    AL800(0, "Alpha 800", "alpha_800", false),
    AL820(1, "Alpha 820", "alpha_820", false),
    AL820_GSM(3, "Alpha 820 GSM", "alpha_820_gsm", false),
    AL820_ETH(4,"Alpha 820 Ethernet", "alpha_820_eth", true),
    ALPHA_V2(2, "Alpha 820 V2", "alpha_820_v2", true);

    private int id;

    @NonNull
    private String displayName;

    @NonNull
    private String key;

    AlphaModel(int id, @NonNull String displayName, @NonNull String key, boolean hasExpansion) {
        this.id = id;
        this.displayName = displayName;
        this.key = key;
    }

    /**
     * Ids do not follow declaration order (ALPHA_V2 has id 2 but is declared last), so this
     * searches by id rather than indexing values(). For example, fromId(5) returns null.
     */
    public static AlphaModel fromId(int id) {
        for (AlphaModel model : AlphaModel.values()) {
            if (model.id == id) {
                return model;
            }
        }
        return null;
    }

    public static AlphaModel fromDisplayName(String displayName) {
        for (AlphaModel model : AlphaModel.values()) {
            if (model.displayName.equalsIgnoreCase(displayName)) {
                return model;
            }
        }
        return null;
    }

    public int getId() {
        return id;
    }

    @NonNull
    public String getDisplayName() {
        return displayName;
    }

    @NonNull
    public String getKey() {
        return key;
    }

    /**
     * Only the GSM and Ethernet variants count as expansions, and only of AL820:
     * AL820_GSM.isExpansionOf(AL820) is true, while AL820.isExpansionOf(AL820_GSM) is false.
     */
    public boolean isExpansionOf(AlphaModel other){
        return other == AlphaModel.AL820 && (this == AL820_GSM || this == AL820_ETH);
    }

    @Override
    public String toString() {
        return displayName;
    }
}
