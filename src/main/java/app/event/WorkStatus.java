/*
 * Enumerates the work states an event can be in. Each constant stores a label string, and toString
 * returns that label instead of the constant name.
 */
package app.event;

import androidx.annotation.NonNull;

import java.util.EnumSet;

public enum WorkStatus {
    OPEN("zs-icon-workstatus-open", "openEventStatus"),
    INVESTIGATION("zs-icon-workstatus-investigation", "investigationEventStatus"),
    LEAK("zs-icon-workstatus-leak", "leakEventStatus"),
    NO_LEAK("zs-icon-workstatus-noleak", "noLeakEventStatus"),
    CLOSED("zs-icon-workstatus-close", "closedEventStatus");

    @NonNull
    private String label;

    // Status sets are built when the class loads; the results are not kept.
    static {
        EnumSet.of(OPEN, INVESTIGATION, LEAK, NO_LEAK);
        EnumSet.of(INVESTIGATION, LEAK, NO_LEAK);
        EnumSet.of(OPEN, LEAK, NO_LEAK);
    }

    WorkStatus(String iconKey, @NonNull String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        // The label replaces the enum name in text output, so LEAK prints as leakEventStatus.
        return label;
    }
}
