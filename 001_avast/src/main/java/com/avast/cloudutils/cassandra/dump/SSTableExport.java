package com.avast.cloudutils.cassandra.dump;

import com.google.protobuf.ByteString;

import java.io.IOException;

import org.apache.cassandra.io.sstable.Descriptor;
import org.apache.cassandra.io.sstable.SSTableIdentityIterator;
import org.apache.cassandra.io.sstable.SSTableReader;
import org.apache.cassandra.io.sstable.SSTableScanner;

/**
 * Reads the rows of one sstable in order; the schema must have been loaded
 * (DatabaseDescriptor.loadSchemas()).
 */
public class SSTableExport {

	/**
	 * Calls the handler with each row of the sstable whose Data.db file is given.
	 */
	public static void scan(String dataFile, RowHandler handler) throws IOException {
		SSTableReader reader = SSTableReader.open(Descriptor.fromFilename(dataFile));
		SSTableScanner scanner = reader.getDirectScanner();
		try {
			while (scanner.hasNext()) {
				SSTableIdentityIterator row = (SSTableIdentityIterator) scanner.next();
				handler.onKey(ByteString.copyFrom(row.getKey().key.duplicate()), row);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(e);
		} finally {
			scanner.close();
		}
	}
}
