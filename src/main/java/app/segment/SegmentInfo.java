/*
 * Marker interface: an AreaRecord with no members of its own.
 */
package app.segment;

import app.operating.AreaRecord;

public interface SegmentInfo extends AreaRecord {
}
