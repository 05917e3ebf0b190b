/*
 * Mutable holder for one column: its name bytes, its data bytes and a long timestamp. The getters
 * return the stored arrays themselves, so callers share them with this object.
 */
package com.avast.cloudutils.cassandra.data;

import com.avast.cloudutils.cache.ByteArray;

public class Record {
	
	private long ts;
	private byte[] data;
	private byte[] colName;

	public long getTs() {
		return ts;
	}

	public void setTs(long ts) {
		this.ts = ts;
	}

	public byte[] getData() {
		return data;
	}
	
	public ByteArray getDataObject() {
		return ByteArray.copyFrom(data);
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public byte[] getColName() {
		return colName;
	}

	public void setColName(byte[] colName) {
		this.colName = colName;
	}
	
}
