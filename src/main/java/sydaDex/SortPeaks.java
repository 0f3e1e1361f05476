/*
 * Comparator that orders peaks by start alone, so peaks sharing a start compare equal.
 */
package sydaDex;

import java.util.Comparator;

/**
 * Orders peaks by start, ascending, as the binary search in CountXLsites.read_overlapping_peaks needs.
 */
public class SortPeaks implements Comparator<Peak> {

	@Override
	public int compare(Peak a, Peak b) {
		return Integer.compare(a.getStart(), b.getStart());
	}
}
