/*
 * Runs CountXLsites end to end on a small SAM file in a temporary directory and checks the
 * bedGraph lines it writes under default, region and threshold options, then calls the peak binary
 * search directly.
 */
package sydaDex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class CountXLsitesTest {

	@TempDir
	Path dir;

	// name, flag, contig, position, cigar of each read; contigs chr1 (1000 bases) and chr2 (500 bases)
	private static final String[] READS = {
		"r1 163 chr1 300 10M", "r2 163 chr1 100 10M", "r3 163 chr1 100 10M", "r4 163 chr1 2 10M",
		"r5 147 chr1 200 50M", "r6 147 chr2 471 30M", "r7 99 chr1 500 10M", "r8 83 chr1 500 10M",
		"r9 77 * 0 *" };

	/**
	 * Rewrites reads.sam and out.bedgraph on every call; the header declares chr1 and chr2 with
	 * their lengths.
	 */
	private List<String> run(String... options) throws IOException {
		StringBuilder sam = new StringBuilder("@HD\tVN:1.6\tSO:unsorted\n@SQ\tSN:chr1\tLN:1000\n@SQ\tSN:chr2\tLN:500\n");
		for (String read : READS) {
			String[] f = read.split(" ");
			boolean placed = !f[2].equals("*");
			// Placed reads get quality 60 and a mate at position 1 on the same contig; unplaced
			// ones get quality 0 and no mate.
			sam.append(String.join("\t", f[0], f[1], f[2], f[3], placed ? "60" : "0", f[4],
				placed ? "=" : "*", placed ? "1" : "0", "0", "*", "*")).append("\n");
		}
		Path input = Files.writeString(dir.resolve("reads.sam"), sam);
		Path output = dir.resolve("out.bedgraph");
		List<String> args = new ArrayList<>(Arrays.asList("-i", input.toString(), "-o", output.toString()));
		Collections.addAll(args, options);
		CountXLsites.main(args.toArray(new String[0]));
		return Files.readAllLines(output);
	}

	@Test
	public void countsSecondInPairSitesInAscendingOrder() throws IOException, InterruptedException {
		// Only second-in-pair reads count: forward ones (163) give the base before their start, so
		// r2 and r3 at 100 merge into 98-99 with count 2, and reverse r5 (147, ending at 249)
		// gives the base after its end, 249-250.
		List<String> lines = run();
		assertEquals(List.of("chr1\t0\t1\t1", "chr1\t98\t99\t2", "chr1\t249\t250\t1", "chr1\t298\t299\t1"),
			lines.stream().filter(l -> l.startsWith("chr1")).toList());
		// r6 ends at 500, the last base of chr2, so its site lies past the contig.
		assertEquals(List.of("chr2\t500\t501\t1"), lines.stream().filter(l -> l.startsWith("chr2")).toList());

		// an option given without its value prints the usage and stops, as the program's other usage errors do
		Process java = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"-cp", System.getProperty("java.class.path"), CountXLsites.class.getName(),
			"-i", dir.resolve("reads.sam").toString(), "-o").redirectErrorStream(true).start();
		// Reading all output before waiting keeps a full pipe from stalling the child.
		String shown = new String(java.getInputStream().readAllBytes());
		assertEquals(0, java.waitFor(), shown);
		assertTrue(shown.contains("Missing argument for option: o") && !shown.contains("Exception"), shown);
	}

	@Test
	public void bedRegionsKeepOnlyOverlappingReads() throws IOException {
		// bed starts are 0-based: reads 100-109 share base 100 with the first region, and the read
		// ending at 249 stops just before the second
		Path bed = Files.writeString(dir.resolve("regions.bed"), "chr1\t90\t100\nchr1\t249\t260\n");
		// r4, r1 and r6 fall outside both regions.
		assertEquals(List.of("chr1\t98\t99\t2"), run("--bed", bed.toString()));

		Path empty = Files.writeString(dir.resolve("empty.bed"), "");
		// An empty bed filters nothing, leaving all five sites.
		assertEquals(5, run("-b", empty.toString()).size());
	}

	@Test
	public void thresholdDropsSitesNotAboveIt() throws IOException {
		assertEquals(List.of("chr1\t98\t99\t2"), run("--count-threshold", "1"));
	}

	@Test
	public void binarySearchFindsPeaksOnBothSidesOfTheMidpoint() {
		ArrayList<Peak> peaks = new ArrayList<>();
		for (int start : new int[] {700, 100, 500, 300}) {
			peaks.add(new Peak("chr1", start, start + 49, 0));
		}
		Collections.sort(peaks, new SortPeaks());
		// Peaks sorted to starts 100, 300, 500, 700 span 50 bases each; the queries touch the
		// lowest, the highest at 749, and the gap 350-499.
		assertTrue(CountXLsites.read_overlapping_peaks(90, 100, peaks));
		assertTrue(CountXLsites.read_overlapping_peaks(749, 760, peaks));
		assertFalse(CountXLsites.read_overlapping_peaks(350, 499, peaks));
	}
}
