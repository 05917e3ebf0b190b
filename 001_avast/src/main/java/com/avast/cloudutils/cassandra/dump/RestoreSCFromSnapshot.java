/*
 * Replays every sstable file in a snapshot directory back into a live column family through a
 * client connection. Each row is read as supercolumns; every live subcolumn of every live
 * supercolumn is printed and then written back with the row key, supercolumn name, subcolumn name
 * and value. A file that fails to scan is reported and the next file is tried.
 */
package com.avast.cloudutils.cassandra.dump;

import com.avast.cloudutils.cassandraClient.CassandraWrapper;
import com.avast.cloudutils.cassandraClient.utils.BytesArraySerializer;
import com.avast.cloudutils.serialization.Bytes;
import com.google.protobuf.ByteString;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Collection;

import org.apache.cassandra.config.DatabaseDescriptor;
import org.apache.cassandra.db.IColumn;
import org.apache.cassandra.io.sstable.SSTableIdentityIterator;
import org.apache.cassandra.thrift.Cassandra;

public class RestoreSCFromSnapshot {
	
	public static void main(String[] args) throws IOException, InterruptedException {
		if(args.length < 4) {
			System.out.println("usage:<snapshot path> <host> <keyspace> <cf>");
			System.exit(1);
		}
		
		
		String host = args[1];
		final String ks = args[2];
		final String cf = args[3];
		
		System.out.println("loading schema...");
		DatabaseDescriptor.loadSchemas();

		final Cassandra.Client connection = CassandraWrapper.createConnection(host, ks);
		
		File[] ssTables = getAllSSTables(args[0]);
		for (File ssTable : ssTables) {
			String sstableName = ssTable.getAbsolutePath();
			try {
				System.out.println("scanning: " + sstableName);
				SSTableExport.scan(sstableName, new RowHandler() {
					@Override
					public void onKey(ByteString key, SSTableIdentityIterator row) {
						while(row.hasNext()){
							
							IColumn supercolumn =  row.next();
							byte[] sc = BytesArraySerializer.fromBB(supercolumn.name());
							// Deleted supercolumns are skipped whole, with all their subcolumns,
							// so a supercolumn deletion is not written back.
							if(!supercolumn.isMarkedForDelete()) {
								
								@SuppressWarnings("unchecked")
								Collection<IColumn> subColumns = supercolumn.getSubColumns();
								for (IColumn subCol : subColumns) {
									// a deleted subcolumn stays deleted
									if (subCol.isMarkedForDelete()) {
										continue;
									}
									byte[] c = BytesArraySerializer.fromBB(subCol.name());
									byte[] v = BytesArraySerializer.fromBB(subCol.value());
									System.out.println("setting key: +\nK: "+Bytes.toHexString(key.toByteArray())+"\nSC: "+Bytes.toHexString(sc) + "\nC : " +Bytes.toString(c)+ "\nV : " +Bytes.toString(v));
									try {
										CassandraWrapper.setColumn(cf, key.toByteArray(), sc, c, v, null, connection);
									} catch (Exception e) {
										// onKey in this handler declares no checked exceptions, so
										// a failed write is wrapped unchecked and is not caught by
										// the IOException handler below.
										throw new RuntimeException(e);
									}

								}
							}
							
						}
						
					}
				});
				
			} catch (IOException e1) {
				String err = "\nerror: could not scan file: "+sstableName;
				System.err.print(err+"\n"+e1);
			}
		}
	}

	
	/**
	 * Returns every entry of the directory whose name ends in ".db" in any letter case, e.g.
	 * "ks-cf-hf-3-Data.db" and "X.DB" both match.
	 */
	public static File[] getAllSSTables(String path) {
		File dir = new File(path);
		return dir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(".db");
			}
		});
	}
}
