/*
 * Immutable pair of min and max date-times with value equality; the constructor accepts the bounds
 * in any order.
 */
package datetime;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class DateTimeInterval<DT> {
    @NonNull
    private DT min;
    @NonNull
    private DT max;

    public DateTimeInterval(@NonNull DT min, @NonNull DT max) {
        this.min = min;
        this.max = max;
    }

    @NonNull
    public DT getMax() {
        return this.max;
    }

    @NonNull
    public DT getMin() {
        return this.min;
    }

    public boolean equals(@Nullable Object o) {
        // Any DateTimeInterval qualifies regardless of its type argument; each bound is compared
        // with its own equals.
        if(!(o instanceof DateTimeInterval)) {
            return false;
        } else {
            DateTimeInterval<?> other = (DateTimeInterval)o;
            return this.min.equals(other.min) && this.max.equals(other.max);
        }
    }

    public int hashCode() {
        int result = 1;
        // Combines max and then min with the usual 31 multiplier, using the same two fields as
        // equals.
        result = 31 * result + this.max.hashCode();
        result = 31 * result + this.min.hashCode();
        return result;
    }

    public String toString() {
        return "DateTimeInterval [min=" + this.min + ", max=" + this.max + "]";
    }
}
