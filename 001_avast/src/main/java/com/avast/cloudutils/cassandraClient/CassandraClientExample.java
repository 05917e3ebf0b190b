/*
 * Lists every keyspace and its column families through a CassandraClient. When Test returns true,
 * it then writes 100 rows, each with two string columns, into the rankings column family of
 * wrc_ranking, and reads each row back, printing every name and value. Thrift, invalid-request and
 * not-found errors are printed and end the run.
 */
package com.avast.cloudutils.cassandraClient;

import com.avast.cloudutils.cassandraClient.utils.StringSerializer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.cassandra.thrift.CfDef;
import org.apache.cassandra.thrift.Column;
import org.apache.cassandra.thrift.InvalidRequestException;
import org.apache.cassandra.thrift.KsDef;
import org.apache.cassandra.thrift.NotFoundException;
import org.apache.thrift.TException;

public class CassandraClientExample {
	
	/**
	 * Returns false, so main returns right after the keyspace listing and the write and read loops
	 * never run.
	 */
	public static boolean Test(CassandraClient client) throws InterruptedException
	{
		return false;
	}
	
	
	public static void main(String[] args) throws InterruptedException
	{
		
		try 
		{
			CassandraClient client = new CassandraClient(null);
			
			List<CfDef> cf_defs = new LinkedList<CfDef>();
			List<KsDef> keyspaces = client.describe_keyspaces();
            
			for (KsDef ksDef:keyspaces) {
				
				System.out.println("---keyspace " + ksDef.getName());
				cf_defs = client.describe_keyspace(ksDef.getName()).getCf_defs();
     			for (CfDef cfDef:cf_defs) {
     				System.out.println("------cf: " + cfDef.getName());
     			}
     		} 

			if (!Test(client))
				return;
			
			StringSerializer SS = new StringSerializer();
			String keyspace = "wrc_ranking";
			String column_family = "rankings";
			client.setActiveKeyspace(keyspace);

			// Taken once before the loop, so all 200 columns written in this run carry the same
			// timestamp.
			long ts = CassandraClient.getTimeStamp();
			
			for (int i=0 ; i<100 ; i++)
			{
				String key = "key" + i;
				
				ArrayList<Column> columns = new ArrayList<Column>();
				Column column = new Column(SS.toByteBuffer("columnA"));
				column.setValue(SS.toByteBuffer("the value " + i));
				column.setTimestamp(ts);
				columns.add(column);
				Column column2 = new Column(SS.toByteBuffer("columnB"));
				column2.setValue(SS.toByteBuffer("the value " + i));
				column2.setTimestamp(ts);
				columns.add(column2);
				
				client.setColumns(column_family, key, columns, true);


			}

			// Reads back the same key0 to key99 written above and decodes names and values with
			// the same StringSerializer used to encode them.
			for (int i=0 ; i<100 ; i++)
			{
				String key = "key" + i;
				
				ArrayList<NameValue> columns = client.getRow(column_family, key);

				for (NameValue column : columns)
				{
			        String sName = SS.fromByteBuffer(column.name);
			        String sValue = SS.fromByteBuffer(column.value);
					System.out.println("name: " + sName + ", value: " + sValue);
				}

			}
						
		} 
		catch (TException e) {
			e.printStackTrace();
		} catch (InvalidRequestException e) {
			e.printStackTrace();
		} catch (NotFoundException e) {
			e.printStackTrace();
		}
	}


}
