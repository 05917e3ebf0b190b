/*
 * Turns NameValue pairs into Thrift Columns through CassandraClient.createColumn, in argument
 * order, and exposes the list itself through getColumns.
 */
package com.avast.cloudutils.cassandraClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.cassandra.thrift.Column;

public class Columns {

	public Columns(NameValue... nameValues)
	{
		columns = new ArrayList<Column>(nameValues.length);
		
		// array() returns the whole backing array, ignoring position and limit, and throws for
		// direct or read-only buffers.
		for (NameValue pair:nameValues)
			columns.add(CassandraClient.createColumn(pair.name.array(), pair.value.array()));
	}
	
	private List<Column> columns;

	public List<Column> getColumns() {
		return columns;
	}
}
