/*
 * Pins how SortableVersion prints and compares firmware numbers. The combined major-middle value
 * is split into its decimal digits, and the minor is printed with two digits. Ordering, equality
 * and hashing use the numbers alone.
 */
package app.device.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SortableVersionTest {

    @Test
    public void firmwareNumbersSplitIntoMajorMiddleMinor() {
        SortableVersion v = new SortableVersion(123, 5, ReleaseType.RELEASED);
        // 123 splits into major 12 and middle 3, and minor 5 is padded to 05.
        assertEquals("12.3.05", v.toString());
        assertEquals(123, v.getMajorMiddle());
        assertEquals("-", new SortableVersion().toString());
        // A minor of 100 does not fit two digits; a major-middle of 7 is rejected by the
        // constructor as well.
        assertThrows(IllegalArgumentException.class, () -> new SortableVersion(123, 100, ReleaseType.RELEASED));
        assertThrows(IllegalArgumentException.class, () -> new SortableVersion(7, 1, ReleaseType.RELEASED));
    }

    @Test
    public void ordersByMajorThenMiddleThenMinorAndIgnoresReleaseType() {
        SortableVersion a = new SortableVersion(123, 5, ReleaseType.RELEASED);
        assertTrue(a.compareTo(new SortableVersion(123, 6, ReleaseType.DEBUG)) < 0);
        assertTrue(a.compareTo(new SortableVersion(122, 9, ReleaseType.RELEASED)) > 0);
        assertTrue(a.compareTo(new SortableVersion(133, 0, ReleaseType.RELEASED)) < 0);
        // Comparison is numeric, not textual, so 10.0.00 ranks above 9.9.00.
        assertTrue(new SortableVersion(100, 0, ReleaseType.RELEASED).compareTo(new SortableVersion(99, 9, ReleaseType.RELEASED)) > 0);
        // Equal numbers with different release types are equal and hash alike, so they collapse
        // into one entry when used as set members or map keys.
        assertEquals(a, new SortableVersion(123, 5, ReleaseType.OBSOLETE));
        assertEquals(a.hashCode(), new SortableVersion(123, 5, ReleaseType.OBSOLETE).hashCode());
    }
}
