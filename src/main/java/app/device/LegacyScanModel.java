/*
 * Describes the legacy scan model, which has the single ZS820 constant with id 1. Lookups by id or
 * by case-insensitive display name return null when nothing matches.
 */
package app.device;

import androidx.annotation.NonNull;

public enum LegacyScanModel {

    ZS820(1, 1400001, 1499999, "ZS 820", "zs_820");

    private int id;

    @NonNull
    private String displayName;

    private String code;

    LegacyScanModel(int id, int from, int to, @NonNull String displayName, String code) {
        this.id = id;
        this.displayName = displayName;
        this.code = code;
    }

    public static LegacyScanModel fromId(int id) {
        for(LegacyScanModel model : LegacyScanModel.values()){
            if(model.id == id) {
                return model;
            }
        }
        return null;
    }

    /**
     * Because toString returns the display name, fromDisplayName(model.toString()) gives back the
     * same constant.
     */
    public static LegacyScanModel fromDisplayName(String displayName) {
        for(LegacyScanModel model : LegacyScanModel.values()){
            if(model.displayName.equalsIgnoreCase(displayName)) {
                return model;
            }
        }
        return null;
    }

    public int getId() {
        return id;
    }

    /**
     * The code equals that of ScanModel.ZS820, so both enums resolve to the same code string.
     */
    public String getCode() {
        return code;
    }

    @Override
    @NonNull
    public String toString() {
        return displayName;
    }
}
