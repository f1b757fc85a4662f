/*
 * Mutable label with a checked flag. The label is fixed at construction, while the flag is set
 * through setChecked or flipped by toggle; DeviceListAdapter reads and writes it from its
 * checkboxes.
 */
package eu.alvavan.common.android.ui.util;

public class SelectableItem {

    private boolean checked = false;

    private String label;

    public SelectableItem(String label, boolean checked) {
        super();
        this.label = label;
        this.checked = checked;
    }

    public String getLabel() {
        return this.label;
    }

    public boolean isChecked() {
        return this.checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void toggle() {
        this.checked = !this.checked;
    }

}
