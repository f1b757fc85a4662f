package app.sort;

import measurement.signal.DatedMeasurement;

import java.util.Comparator;

/**
 * A Comparator for sorting Measurements by the end date.
 * Entries without an end date come first.
 */
public class EndDateComparator implements Comparator<DatedMeasurement> {

	@Override
	public int compare(DatedMeasurement lhs, DatedMeasurement rhs) {
		// A null end date sorts before any set date, and two null end dates compare equal.
		if (lhs.getEndDate() == null) {
			return rhs.getEndDate() == null ? 0 : -1;
		}
		if (rhs.getEndDate() == null) {
			return 1;
		}
		return lhs.getEndDate().compareTo(rhs.getEndDate());
	}
}
