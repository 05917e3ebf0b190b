/*
 * Runs a four-thread parallel scan over 32-byte keys of column family "sha" in keyspace "fr" on
 * localhost and prints each key found in hex.
 */
package com.avast.cloudutils.cassandraClient;

import java.util.List;

import org.apache.cassandra.thrift.ColumnOrSuperColumn;
import org.apache.cassandra.utils.Hex;

public class ParallelScannerTest {

	public static void main(String[] args) {
		ParallelScanner scanner = new ParallelScanner(32, "localhost", "fr", "sha", 4) {
			@Override
			protected void onKey(byte[] key, List<ColumnOrSuperColumn> columns) {
				System.out.println("OnKey: " + Hex.bytesToHex(key));
			}
		};
		scanner.run();
	}
}
