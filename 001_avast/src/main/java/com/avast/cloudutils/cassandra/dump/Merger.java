/*
 * Accumulates rows in memory keyed by row key, each row a sorted map of column name to column.
 * insert loads a row wholesale and adds to running size and column totals; mergeWithExisting then
 * overlays newer column versions onto rows already loaded; clear resets everything between
 * batches.
 */
package com.avast.cloudutils.cassandra.dump;

import com.avast.cloudutils.cassandraClient.utils.BytesArraySerializer;
import com.google.protobuf.ByteString;

import java.util.Map;
import java.util.TreeMap;

import org.apache.cassandra.db.IColumn;
import org.apache.cassandra.io.sstable.SSTableIdentityIterator;

public class Merger {
	/**
	 * the merged result. 
	 * for each key - columns are mapped by colName (TreeMap), 
	 * {@link IColumn}  objects are taken from the youngest sstable
	 */
	private final Map<ByteString, TreeMap<ByteString, IColumn>> targetMap = new TreeMap<ByteString, TreeMap<ByteString,IColumn>>(new ByteStringComparator());
	
	private long dataSizeInBytes = 0;
	private long numColumns = 0;
	
	/**
	 * Rows whose key was never inserted are ignored. Only columns already present in the target
	 * row are replaced, and only when the source timestamp is strictly greater; equal timestamps
	 * keep the existing column.
	 */
	public void mergeWithExisting(ByteString key, SSTableIdentityIterator sourceRow) {		
		TreeMap<ByteString, IColumn> targetRow  = targetMap.get(key);
		if(targetRow != null) {
			// The key is already in target map
			boolean updated = false;		
			while(sourceRow.hasNext()){
				IColumn sourceColumn = sourceRow.next();
				// Test if the column is already in the mergedRow
				ByteString name = ByteString.copyFrom(sourceColumn.name());
				IColumn targetColumn = targetRow.get(name);		
				if (targetColumn != null && sourceColumn.timestamp() > targetColumn.timestamp())
		        {
				    targetRow.put(name, sourceColumn);
				    updated = true;
		        } 
			}
			if(updated) {
				targetMap.put(key, targetRow);
			}			
		}
	}
	
	/**
	 * Replaces any earlier row for the same key. Size and column totals come from the row's own
	 * counts, so they include columns that are then skipped as deleted.
	 */
	public void insert(ByteString key, SSTableIdentityIterator row) {
		dataSizeInBytes += row.dataSize;
		numColumns+=row.getColumnCount();
		
		TreeMap<ByteString, IColumn> columns = new TreeMap<ByteString, IColumn>(new ByteStringComparator());
				
		while(row.hasNext()){
			IColumn column = row.next();
			if(!column.isMarkedForDelete()) {
				columns.put(ByteString.copyFrom(BytesArraySerializer.fromBB(column.name())), column);	
			}
		}
		
		targetMap.put(key, columns);	
	}
	

	public long getDataSizeInBytes() {
		return dataSizeInBytes;
	}

	public long getNumColumns() {
		return numColumns;
	}

	public long getNumRows() {
		return targetMap.size();
	}
	
	public void clear() {
		targetMap.clear();
		dataSizeInBytes =0;
		numColumns = 0;
	}
}
