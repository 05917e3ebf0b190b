/*
 * Reads a JSON manifest that groups sstable data files by generation, then scans those files
 * generation by generation. main parses arguments into static fields, builds the generation map,
 * loads the schema and runs a counting pass over the files from the highest generation number to
 * the lowest, printing collected scan errors at the end. A second path, mergeOldWithYoung, loads
 * rows into the shared Merger until a byte limit is passed, overlays lower generations with
 * scanYoungToOld and clears the batch with flush.
 */
package com.avast.cloudutils.cassandra.dump;

import com.google.protobuf.ByteString;

import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.cassandra.config.DatabaseDescriptor;
import org.apache.cassandra.dht.Range;
import org.apache.cassandra.dht.Token;
import org.apache.cassandra.io.sstable.Descriptor;
import org.apache.cassandra.io.sstable.SSTableIdentityIterator;
import org.apache.cassandra.io.sstable.SSTableReader;
import org.json.JSONException;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ScannerEmitter {
	
	private static String dataDir;
	private static String manifestFileName;
	private static String ks;
	private static String cf;
	/**
	 * Generation number to data file names, ordered by generation so loops can walk it ascending
	 * or, via descendingMap, descending.
	 */
	private static NavigableMap<Long, String[]> generationMembers = new TreeMap<Long, String[]>();
	/**
	 * Threshold checked against the Merger's accumulated data size before each inserted row.
	 */
	private static long max_bytes_per_merge;
	private final Merger merger = new Merger();



	public int status =0;
	/**
	 * Every unscannable file appends a "could not scan file" line here; main prints it once at the
	 * end.
	 */
	public String errors = "";
	

	public static void main(String[] args) throws IOException, ParseException, JSONException, InterruptedException{
		
		parsArgs(args);
		parseManifest();
		DatabaseDescriptor.loadSchemas();
		
		ScannerEmitter scanner = new ScannerEmitter();

		scanner.scanAndEmmit();
		
		System.out.println(scanner.errors);
	}
	
	class Test {
		public String key = null;
	}
	
	
	/**
	 * Finds intersections between tables inside the tables of generation 1
	 * @throws IOException
	 */
	private void testOverlapping() throws IOException {
		for (Map.Entry<Long, String[]> e : generationMembers.entrySet()) {
			// Only generation 1 is checked, and only when it lists files.
			if (e.getValue().length == 0 || e.getKey() != 1) {
				continue;
			}	
			overlapping(e.getValue());
		}
	}
	/**
	 * scan all tables and emit them
	 * @throws IOException
	 * @throws InterruptedException 
	 */
	private void scanAndEmmit() throws IOException, InterruptedException {
		// Atomic counters are used because the anonymous handler cannot assign to captured locals.
		final AtomicLong keyCount = new AtomicLong(0);
		final AtomicLong columnCount = new AtomicLong(0);
		int scannedCount = 0;
		for (Map.Entry<Long, String[]> e : generationMembers.descendingMap().entrySet()) {
			if (e.getValue().length == 0) {
				continue;
			}
			
			System.out.println("*** scanning generation " +e.getKey()+" ***");
			for (String ssTable: e.getValue()) {
				try {					
					System.out.println("scanning: " + ssTable + ". scanned: "+scannedCount+" files, "+keyCount.get()+" keys, " +columnCount.get()+" columns");	
					SSTableExport.scan(dataDir + ssTable, new RowHandler() {
						@Override
						public void onKey(ByteString key,SSTableIdentityIterator row) throws IOException {
					
							long count = keyCount.incrementAndGet();
							// getAndAdd returns the value before this row is added, so the printed
							// column total lags by the current row; progress prints at each
							// million keys.
							long cols =columnCount.getAndAdd(row.getColumnCount());
							if (count % 1000000 == 0) {
								 System.out.println("scanned "+count+" keys "+cols+" columns");
							}
						}
						
					});
				} catch (IOException e1) {
					String err = "\nerror: could not scan file: "+ssTable;
					System.out.print(err);
					errors = errors + err;
				}
				scannedCount++;
			}
			
			
		}
	}



	private void mergeOldWithYoung() throws IOException, InterruptedException {

		int scannedCount = 0;
		for (Map.Entry<Long, String[]> e : generationMembers.descendingMap().entrySet()) {
			if (e.getValue().length == 0) {
				continue;
			}
			
			System.out.println("*** scanning generation " +e.getKey()+" ***");
			for (String ssTable: e.getValue()) {
				try {					
					System.out.println("scanning: " + ssTable + ", total size loaded: " + merger.getDataSizeInBytes() + " scanned: "+scannedCount);	
					SSTableExport.scan(dataDir + ssTable, new RowHandler() {
						@Override
						public void onKey(ByteString key,SSTableIdentityIterator row) throws IOException, InterruptedException {
							// The limit is checked before inserting, so a batch can exceed
							// max_bytes_per_merge by one row's data size. When it trips, the
							// loaded batch is overlaid with every generation numbered below the
							// current one and then cleared; the row in hand starts the next batch.
							if(merger.getDataSizeInBytes() > max_bytes_per_merge) {
								scanYoungToOld(e.getKey());
								flush();
							}
							merger.insert(key, row);							
						}
						
					});
				} catch (IOException e1) {
					String err = "\nerror: could not scan file: "+ssTable;
					System.out.print(err);
					errors = errors + err;
				}
				scannedCount ++;
			}		
		}
	}

	/**
	 * scan from younger tables in NavigableMap to older tables 
	 * up to targetGeneration, 
	 * and merge with tables up to targetGeneration
	 * @param targetGeneration
	 * @throws InterruptedException 
	 */
	private void scanYoungToOld(Long targetGeneration) throws InterruptedException {

		// Walks generations in ascending order and stops at the first key not below the target,
		// e.g. with generations 0, 1 and 2 and target 2 only 0 and 1 are scanned.
		for (Map.Entry<Long, String[]> e : generationMembers.entrySet()) {
			if(e.getKey() >= targetGeneration) {
				break;
			}
			for (String ssTable: e.getValue()) {
				System.out.println("merging generation "+ targetGeneration +" with generation "+e.getKey() +", file: "+ssTable);
				try {
					SSTableExport.scan(dataDir + ssTable, new RowHandler() {

						@Override
						public void onKey(ByteString key,
								SSTableIdentityIterator row) {
							// Only rows already loaded by insert are updated; keys not in the
							// batch are ignored.
							merger.mergeWithExisting(key,row);
						}
						
					});
				} catch (IOException e1) {
					String err = "\nerror: could not scan file: "+ssTable;
					System.out.print(err);
					errors = errors + err;
				}
			}
		}
	}

	
	/**
	 * Prints the batch's size, column and row totals, then clears them; nothing is written out.
	 */
	private void flush() {
		System.out.println("********** flushing **********");
		System.out.println("size in bytes: " + merger.getDataSizeInBytes());
		System.out.println("number of columns: " + merger.getNumColumns());
		System.out.println("number of rows: " + merger.getNumRows());
		merger.clear();		
	}
	
	private static void parsArgs(String[] args) {
		if (args.length < 4) {
			System.out.println("usage: <keyspace> <column family> <max bytes per merge> <data directory>");
			System.exit(1);
		}
		
		ks = args[0];
		cf = args[1];
		max_bytes_per_merge = Long.parseLong(args[2]);
		dataDir = args[3];
		
		// Plain concatenation, so the data directory must end with a separator, e.g.
		// "/var/data/ks/" and "users" give "/var/data/ks/users.json".
		manifestFileName = dataDir+cf+".json";
	}
	
	
	/**
	 * Reads the static data directory, so parsArgs must run first.
	 */
	public  static File[] getAllSSTables() {
		File dir = new File(dataDir);
		return dir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(".db");
			}
		});
	}
	
	
	public static void parseManifest() throws IOException, ParseException, JSONException {	

		JSONParser parser = new JSONParser();	
		FileReader reader = new FileReader(manifestFileName);
		JSONObject manifest;
		try {
			manifest = (JSONObject) parser.parse(reader);
		} finally {
			reader.close();
		}
		// Expects a top-level "generations" array whose elements each carry a numeric "generation"
		// and a "members" array of file ids; json-simple parses integers as Long, hence the cast.
		JSONArray levels = (JSONArray) manifest.get("generations");	
		Iterator<JSONObject> levelsIterator = levels.iterator();
		String fileNamePrefix  = ks + "-" + cf + "-" + "hf" + "-";
		String fileNameSuffix = "-Data.db";
		
		while (levelsIterator.hasNext()) {			
			JSONObject level = levelsIterator.next();	
			Long generation = (Long) level.get("generation");
			JSONArray members = (JSONArray) level.get("members");
			String[] fileNames = new String[members.size()];	
			for(int i=0;i<members.size();i++) {	
				// For keyspace "ks", column family "cf" and member 12 this yields
				// "ks-cf-hf-12-Data.db".
				fileNames[i] = fileNamePrefix + members.get(i) + fileNameSuffix;
			}
			// A generation number repeated in the manifest replaces the earlier file list.
			generationMembers.put(generation, fileNames);
			System.out.println("generation: "+generation + ", num files:" + members.size()+", members: "+members );


		}
	}
	
	/**
	 * Find intersections between tables
	 * @param ssTables
	 * @return
	 * @throws IOException
	 */
	public static boolean overlapping(String[] ssTables) throws IOException {
		// Opens a reader per file, then compares every pair once by the token range from each
		// file's first to last key; with n files that is n(n-1)/2 checks. Every intersecting pair
		// is printed, and the result is true if any was found.
		List<SSTableReader> readers = new ArrayList<SSTableReader>();		
		for (String ssTableFile : ssTables) {
			Descriptor desc = Descriptor.fromFilename(dataDir+ssTableFile);
			SSTableReader reader = SSTableReader.open(desc);
			readers.add(reader);
		}
		boolean intersection = false;		
		for (int i = 0; i < readers.size(); i++) {
			SSTableReader reader1 = readers.get(i);
			Range<Token> range1 = new Range<Token>(reader1.first.token, reader1.last.token);
			for (int j = i + 1; j < readers.size(); j++) {
				SSTableReader reader2 = readers.get(j);
				Range<Token> range2 = new Range<Token>(reader2.first.token, reader2.last.token);
				if (range1.intersects(range2)) {
					System.out.println("intersection between :"+ reader1.getFilename() + " and " + reader2.getFilename());
					intersection = true;
				}
			}
		}
		return intersection;
	}	
}
