/*
 * Prints one sstable file as comma-separated lines of hex row key, hex column name, timestamp and
 * URL-safe Base64 value, skipping deleted columns. A scan failure is printed to standard error and
 * the program ends without rethrowing.
 */
package com.avast.cloudutils.cassandra.dump;

import com.avast.cloudutils.cassandraClient.utils.BytesArraySerializer;
import com.avast.cloudutils.serialization.Bytes;
import com.google.protobuf.ByteString;

import java.io.IOException;

import org.apache.cassandra.config.DatabaseDescriptor;
import org.apache.cassandra.db.IColumn;
import org.apache.cassandra.io.sstable.SSTableIdentityIterator;
import org.apache.commons.codec.binary.Base64;

public class SSTableToTxt {
	

	public static void main(String[] args) throws IOException, InterruptedException {
		
		if (args.length != 1) {
			System.out.println("usage: <sstable file path>");
			System.exit(1);
		}
		DatabaseDescriptor.loadSchemas();
		
		String sstableName = args[0];
		try {
			SSTableExport.scan(sstableName, new RowHandler() {
				@Override
				public void onKey(ByteString key, SSTableIdentityIterator row) {					
					String sha256 = Bytes.toHexString(key.toByteArray());
					while (row.hasNext()) {
						IColumn column = row.next();
						
						if(!column.isMarkedForDelete()){
							String guid = Bytes.toHexString(BytesArraySerializer.fromBB(column.name()));
							// Columns whose name renders as exactly two hex characters are left
							// out of the output.
							if(guid.length() == 2) {
								continue;
							}
							// URL-safe Base64 uses "-" and "_" in place of "+" and "/" and adds no
							// "=" padding.
							String request = Base64.encodeBase64URLSafeString(BytesArraySerializer.fromBB(column.value()));
							System.out.println(sha256 + "," + guid + "," + column.timestamp() + "," + request);
						}			
					}
				}
			});

		} catch (IOException e1) {
			String err = "\nerror: could not scan file: " + sstableName;
			System.err.print(err);
		}
	
	}
}
