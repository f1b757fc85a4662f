/*
 * Gives versions a total order and value equality: equals, hashCode and compareTo all work on the
 * three stored digit strings, and formatVersion renders them through formatParts. The no-argument
 * constructor yields 0.0.00, which formats as "-".
 */
package app.device.version;

import androidx.annotation.NonNull;

import java.util.Comparator;

public class SortableVersion extends Version implements Comparable {

    public SortableVersion() {
        super("0","0","00");
        ReleaseType releaseType = ReleaseType.UNKNOWN;
    }

    public SortableVersion(int majorMiddle, int minor, @NonNull ReleaseType releaseType) {
        super(majorMiddle, minor);
    }

    @Override
    public String formatVersion() {
        return formatParts(major, middle, minor);
    }

    @Override
    public int compareTo(@NonNull Object o) {
        // An argument that is not a SortableVersion fails this cast with ClassCastException.
        return compareTo((SortableVersion) o);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // This requires an exact class match, so a subclass instance never equals a
        // SortableVersion, even with identical parts.
        if (SortableVersion.class != obj.getClass())
            return false;
        SortableVersion other = (SortableVersion) obj;
        if (!major.equals(other.major))
            return false;
        if (!middle.equals(other.middle))
            return false;
        if (!minor.equals(other.minor))
            return false;
        return true;
    }

    /**
     * Orders by major first, then middle, then minor, comparing the stored digit strings
     * (a shorter major sorts first, so majors keep numeric order).
     */
    public int compareTo(@NonNull SortableVersion other) {
        // Comparing length first and then text gives numeric order because middle is one digit,
        // minor is two digits, and majors built from an int carry no leading zero. For example,
        // 9.1.05 sorts before 10.0.00 because "9" is shorter.
        return Comparator.comparing((SortableVersion v) -> v.major.length())
                .thenComparing(v -> v.major)
                .thenComparing(v -> v.middle)
                .thenComparing(v -> v.minor)
                .compare(this, other);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + major.hashCode();
        result = prime * result
                + middle.hashCode();
        result = prime * result
                + minor.hashCode();
        return result;
    }

}
