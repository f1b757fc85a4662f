/*
 * Names the internal slot and three external storage slots. Each id equals the slot's declaration
 * position, and each label serves as the slot's string form.
 */
package app.device;

import androidx.annotation.NonNull;

@SuppressWarnings("unused")
public enum StorageSlot {

    INTERNAL(0, "Internal"),
    EXTERNAL_1(1, "External 1"),
    EXTERNAL_2(2, "External 2"),
    EXTERNAL_3(3, "External 3");


    @NonNull
    private String label;

    private int id;




    StorageSlot(int id, @NonNull String label) {
        this.id = id;
        this.label = label;
    }

    /**
     * Searches the slots one by one and returns null for any id outside 0 to 3.
     */
    public static StorageSlot fromId(int id) {
        for (StorageSlot slot : StorageSlot.values()) {
            if (slot.id == id) {
                return slot;
            }
        }
        return null;
    }

    public int getId() {
        return id;
    }

    @NonNull
    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return label;
    }
}
