/*
 * Wraps a list of records for ordered iteration and indexes the same records by column name for
 * direct lookup; prefix queries scan the list linearly.
 */
package com.avast.cloudutils.cassandra.data;

import com.avast.cloudutils.cache.HashableByteArray;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Records implements Iterable<Record> {

	private List<Record> records = new ArrayList<Record>();
	/**
	 * Keyed by column-name bytes wrapped for hashing; if two records share a name, the later one
	 * in the list wins here while the list keeps both.
	 */
	private Map<HashableByteArray, Record> map = new HashMap<HashableByteArray, Record>();
	
	
	public Records(List<Record> records) {
		this.records.addAll(records);
		
		for (Record r : records) {
			map.put(new HashableByteArray(r.getColName()), r);
		}
	}
	
	public List<Record> getRecords() {
		return records;
	}
			
	public Record getRecord(byte[] colName) {
		return map.get(new HashableByteArray(colName));
	}
	
	/**
	 * Keeps list order; an empty prefix matches every record.
	 */
	public List<Record> getRecordsWithPrefix(byte[] colNamePrefix) {
		List<Record> list = new ArrayList<Record>();
		
		for (Record r : records) {
			if(startsWith(r.getColName(), colNamePrefix)) {
				list.add(r);
			}
		}
		
		return list;
	}
	
	/**
	 * Byte-by-byte prefix test; null arguments throw through the preconditions, and a prefix
	 * longer than the value fails early, e.g. prefix {1,2,3} against {1,2} is false.
	 */
	private static boolean startsWith(byte[] value, byte[] startsWith) {
		Preconditions.checkNotNull(value);
		Preconditions.checkNotNull(startsWith);
		
		if(startsWith.length > value.length) {
			return false;
		}
		
		for (int i=0; i<startsWith.length; i++) {
			if(startsWith[i] != value[i]) {
				return false;
			}
		}

		return true;
	}
	
	public boolean isEmpty() {
		return records.isEmpty();
	}

	@Override
	public Iterator<Record> iterator() {
		return records.iterator();
	}

}
