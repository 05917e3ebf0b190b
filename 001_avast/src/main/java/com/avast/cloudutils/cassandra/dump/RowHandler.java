package com.avast.cloudutils.cassandra.dump;

import com.google.protobuf.ByteString;

import java.io.IOException;

import org.apache.cassandra.io.sstable.SSTableIdentityIterator;

/**
 * Receives each row of a scanned sstable, with an iterator over that row's columns.
 */
public interface RowHandler {
	
	/**
	 * Handles a Row
	 * @param key
	 * @param rowStream
	 * @throws IOException
	 * @throws InterruptedException 
	 */
	void onKey(ByteString key, SSTableIdentityIterator rowStream) throws IOException, InterruptedException;

}
