/*
 * Counts crosslink sites from second-in-pair reads in a BAM file and writes per-position counts as
 * four tab-separated columns. main parses the command line and, if a BED file is given, loads its
 * regions into per-contig peak lists sorted for read_overlapping_peaks. It then reads every
 * alignment, drops reads outside those regions or with other flags, and tallies one position per
 * read in a nested contig-to-position map. Once all reads are counted, each contig's positions are
 * sorted and those whose count exceeds the threshold are written. Filtering is on only while
 * bedFile is non-null, so bedFile and peakMap must stay in step.
 */
package sydaDex;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class CountXLsites {
	
	// Binary search over peaks sorted by start for one overlapping the interval [start, end]
	public static boolean read_overlapping_peaks(int start, int end, ArrayList<Peak> chr_peaks) {
		
		int l = 0;
        int r = chr_peaks.size()-1;
		int m = 0;
		
        while (l <= r) {
        	// Written as l + (r - l) / 2 so the sum of the bounds cannot overflow int.
        	m = l + (r - l) / 2;
			
        	if (chr_peaks.get(m).isOverlapping(start, end)) {
				return true;
			}
			
			if (end < chr_peaks.get(m).getStart() ) {
				r = m -1;
			} else {
				l = m+1;
			}
        }
		
		return false;
	}
	
	
	/**
	 * Runs in a fixed order: the optional BED load, then the counting pass over the BAM, then the
	 * output pass. A missing required option or missing file prints usage and exits before any
	 * input is read.
	 */
	public static void main(String[] args) {
		
		Options options = new Options();
        options.addOption("i", "input", true, "Input bam file");
        options.addOption("b", "bed", true, "Bed file containing regions for XL sites");
        options.addOption("t", "count-threshold", true, "Threshold to report XL site (Default: 0)");
        options.addOption("o", "output", true, "Output name for bedgraph file");
        options.addOption("h", "help", false, "print this message");
        
        CommandLineParser parser = new DefaultParser();
        HelpFormatter formatter = new HelpFormatter();
        CommandLine line;    
		String toolName = "java -jar Pileup_XLsites.jar";
        
		String bamFile = null;
		String bedFile = null;
		String outputFilename = null;
		// With the strict greater-than test at output, the default of 0 writes every counted site.
		int count_threshold = 0;

		try {
            line = parser.parse(options, args);
            if (line.hasOption("h")) {
                formatter.printHelp(toolName, options, true);
                System.exit(0);
            } 
			
            if (line.hasOption("i")) {
                bamFile = line.getOptionValue("i");
                File file = new File(bamFile); 
                if(!file.exists()) {  
                	System.err.println("Could not find input bam file" + bamFile + "!");
    				formatter.printHelp(toolName, options, true);
                	System.exit(0);
                } 
            } else {
            	System.err.println("Please define an input bam file.");
				formatter.printHelp(toolName, options, true);
            	System.exit(0);
            }
            
			if (line.hasOption("b")) {
				bedFile = line.getOptionValue("b");
                File file = new File(bedFile); 
                if(!file.exists()) {  
                	System.err.println("Could not find the bed file" + bedFile + "!"); 
    				formatter.printHelp(toolName, options, true);
                	System.exit(0);
                } else {
				System.out.println("Counting only XL sites from regions in bed file " + bedFile + "...");
                }
			}
			
			if (line.hasOption("t")) {
				// A non-integer value throws NumberFormatException, which the ParseException
				// handler below does not catch.
				count_threshold = Integer.parseInt(line.getOptionValue("t"));
				System.out.println("Reporting only XL sites with a coverage > " + count_threshold+".");
			}
				
			if (line.hasOption("o")) {
				outputFilename = line.getOptionValue("o");
            } else{
				System.err.println("Please define an output file name!");
				formatter.printHelp(toolName, options, true);
				System.exit(0);
			}
            

        } catch (ParseException exp) {
            System.err.println("Parsing failed.  Reason: " + exp.getMessage());
            formatter.printHelp(toolName, options);
            System.exit(0);
        }
		

		// Stays null when no BED is given; the read loop only uses it while bedFile is non-null.
		HashMap<String, ArrayList<Peak>> peakMap = null;
		if (bedFile != null) {
			peakMap = new HashMap<>();
			try (BufferedReader bed_input = new BufferedReader(new FileReader(bedFile))) {
				String bed_line = null;
				while ((bed_line = bed_input.readLine()) != null) {
					// For the line chr1, 99, 200 the peak below spans positions 100 to 200.
					String[] content = bed_line.split("\t");
					String chr = content[0];
					// Each line needs at least three tab-separated columns with integer start and
					// end.
					// bed start is 0-based, peaks are 1-based
					Peak bed_peak = new Peak(chr, Integer.parseInt(content[1])+1, Integer.parseInt(content[2]), 0);

					ArrayList<Peak> peakArray = null;
					if (! peakMap.containsKey(chr)) {
						peakArray=new ArrayList<>();
					} else {
						peakArray = peakMap.get(chr);
					}

					peakArray.add(bed_peak);
					// Storing the list again matters only for a new contig; for an existing one it
					// re-stores the same reference.
					peakMap.put(chr, peakArray);
				}
				bed_input.close();

				// An empty BED disables filtering by clearing bedFile, so every read is then
				// counted.
				if (peakMap.size() == 0) {
					System.err.println("Bed file does not contain peak information. Please check your bed file. XL sites were conted wothout peak information.");
					bedFile = null;
				} else {
					for (String chr_key : peakMap.keySet()) {
						ArrayList<Peak> peakArray = peakMap.get(chr_key);
						// read_overlapping_peaks depends on this per-contig sort, so peaks must
						// not be added after this point.
						Collections.sort(peakArray, new SortPeaks());
						peakMap.put(chr_key, peakArray);
					}
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		
		try (SamReader reader = SamReaderFactory.makeDefault().open(new File(bamFile))) {

			// Supplies each contig's length, which caps reverse-strand sites.
			SAMSequenceDictionary seq_dict = reader.getFileHeader().getSequenceDictionary();

			HashMap<String, HashMap<Integer, Integer> > bedGraph = new HashMap<>();
			for (final SAMRecord samRecord : reader) {

				String contig = samRecord.getContig();
				// Records without a reference name have no position to count and are skipped.
				if (contig == null) {
					continue;
				}
				int start = samRecord.getAlignmentStart();
				int end = samRecord.getAlignmentEnd();
				int flag = samRecord.getFlags();
				int seqLength = seq_dict.getSequence(contig).getSequenceLength();
				int xl_site = 0;

				if (bedFile != null) {
					ArrayList<Peak> chr_peaks = peakMap.get(contig);
					// Drops reads on a contig with no peaks, as well as reads whose span meets no
					// peak.
					if (chr_peaks == null || read_overlapping_peaks (start, end, chr_peaks) == false) {
						continue;
					}
				}
					
				// only properly paired second-in-pair reads: 163 forward strand, 147 reverse strand
				if (flag==163) {
					// Forward read: the site is two bases before the alignment start, floored at
					// 0. Start 100 gives 98, and start 2 gives 0.
					xl_site = (start <= 2) ? 0 : start-2;
				} else if (flag==147) {
					// Reverse read: the site is the alignment end, capped at the contig length.
					// End 500 on a 400-base contig gives 400.
					xl_site = (end < seqLength ) ? end : seqLength;
				} else {
                    continue;
                }

				HashMap<Integer, Integer> contig_hashmap;
				// Fetches or creates the contig's position-to-count map. It is stored again after
				// the increment, so a contig's first read also registers its map.
				if (bedGraph.containsKey( contig )  ) {
					contig_hashmap = bedGraph.get(contig);
				} else {
					contig_hashmap = new HashMap<>();
				}

				if (contig_hashmap.containsKey(xl_site)) {
					contig_hashmap.put(xl_site, contig_hashmap.get(xl_site)+1 );
				} else {
				  	contig_hashmap.put(xl_site, 1 );
				}
				bedGraph.put(contig, contig_hashmap);	

			}	
			reader.close();

			// Contigs are written in HashMap iteration order, not dictionary order; only positions
			// within a contig are sorted.
			BufferedWriter out = new BufferedWriter(new FileWriter(outputFilename)); 
			for (String contigKey : bedGraph.keySet()) {

				HashMap<Integer,Integer> contig_hashmap = bedGraph.get(contigKey);
				// Copies the counts into a LinkedHashMap in ascending position order. The merge
				// function never fires, because the source keys are already unique.
				LinkedHashMap<Integer,Integer> sortedHash = contig_hashmap.entrySet().stream().sorted(Map.Entry.comparingByKey()).collect(Collectors.toMap(Map.Entry::getKey,Map.Entry::getValue, (oldValue, newValue) -> oldValue, LinkedHashMap::new));

				Iterator<Map.Entry<Integer,Integer>> sortedHashIterator = sortedHash.entrySet().iterator();
				while (sortedHashIterator.hasNext()) {

					Map.Entry<Integer,Integer> xl_site = sortedHashIterator.next();

					// Each line is contig, site, site plus one, count. For example, 5 reads at
					// site 98 on chr1 with threshold 0 give chr1, 98, 99, 5.
					if (xl_site.getValue() > count_threshold) {
						out.write(contigKey + "\t" +
							xl_site.getKey() + "\t" +
							(xl_site.getKey()+1) + "\t" +
							xl_site.getValue() + "\n"
						);
					}


				}
			}

			out.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
