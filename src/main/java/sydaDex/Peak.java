/*
 * Holds a peak's start and end and tests whether a 1-based inclusive interval overlaps it.
 */
package sydaDex;

/**
 * A region on one contig, 1-based with both ends inclusive.
 */
public class Peak {

	private final int start;
	private final int end;

	/**
	 * The contig and count are accepted but never stored.
	 */
	public Peak(String chr, int start, int end, int count) {
		this.start = start;
		this.end = end;
	}

	public int getStart() {
		return start;
	}

	// True when the 1-based inclusive interval [start, end] shares at least one base with the peak
	public boolean isOverlapping(int start, int end) {
		return start <= this.end && end >= this.start;
	}
}
