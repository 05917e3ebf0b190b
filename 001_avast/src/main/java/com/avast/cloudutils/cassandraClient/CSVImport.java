/*
 * Command-line importer that reads delimited lines from standard input, or from a fixed local file
 * when a sixth argument is dev, and turns each line into one Cassandra Thrift Mutation grouped by
 * row key text. Every batchSize lines, the grouped map goes to processBatch, which converts each
 * key to bytes (hex-decoded or raw text bytes), queues it with CassandraClient.addToBatch and then
 * flushes. main must set the static cf, keyInterpretor and cassandra fields before processBatch
 * runs, since processBatch reads them.
 */
package com.avast.cloudutils.cassandraClient;

import com.avast.cloudutils.cassandraClient.utils.BytesArraySerializer;
import com.avast.cloudutils.serialization.SerializationUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.cassandra.thrift.Column;
import org.apache.cassandra.thrift.ColumnOrSuperColumn;
import org.apache.cassandra.thrift.Mutation;
import org.apache.cassandra.thrift.SuperColumn;

/**
 * This class can be used through command-line i.e
 * CSVImport < test.csv
 * the file key format can be ascii or hexa, value is always hexa
 * the file columns: in case Super:column1 super:column2 in case normal:column1 column2
 * 
 */
public class CSVImport {

  // assuming the following:
  //  1-values are  hexa bytes
  //   2-names are ascii
  
  
  static enum INTERPRETOR {HEXA, ASCII};
  static INTERPRETOR keyInterpretor; 
  
  static BytesArraySerializer BAS = BytesArraySerializer.get();

  static BytesArraySerializer SAS = BytesArraySerializer.get();
  
  // the cassandra client
  static CassandraClient cassandra;
  
  // the target column family
  static String cf;
  
  // keyspace | CF | batchsize | delimiter in file | keysformat in file ("hexa"/"ascii")
  public static void main( String[] args ) {
      // Five name=value arguments are required; parseArgument keeps only the part after '=', so
      // batch=500 yields 500.
      if( args.length < 5 ){
          System.out.println("not enough arguments:");
          System.out.println("<KS=[string]> <output CF> <batch-size=[number]> <delimiter=[string]> <key=\"hexa\"/\"ascii\">");
          System.out.println("CSV file format:");
          System.out.println("<key> <(optional)super column> <column> <value in hexa bytes>");
          System.out.println("\nNOTE! assuming that:");
          System.out.println("   values are  hexa bytes");
          System.out.println("   names are ascii");
          return;          
      }      
      try {  
          // read parameters
          String ks = args[0];
          cf = args[1];
          Integer batchSize = Integer.parseInt(parseArgument(args[2], null));
          String delimiter = parseArgument(args[3], null);
          String iterpretor = parseArgument(args[4], new String[]{"hexa", "ascii"});
          keyInterpretor  = iterpretor.equalsIgnoreCase("hexa") ? INTERPRETOR.HEXA : INTERPRETOR.ASCII;
          
          // create the cassandra cilent
          cassandra = new CassandraClient (null, "localhost", 9160, 10000);          
          cassandra.setActiveKeyspace(ks);
          
          
          BufferedReader in;
          // With exactly five arguments the last one is the key format, so the dev file is read
          // only when a sixth argument dev is given.
          if( args[args.length - 1].equals("dev")){
             FileInputStream file = new FileInputStream("c:\\devuser");
             in = new BufferedReader( new InputStreamReader(file) );             
          }else{
              in = new BufferedReader( new InputStreamReader(System.in));
          }
          
          // This counts lines, not keys: with batchSize 3, lines one to three accumulate and the
          // check at the start of line four sends them, so each batch holds batchSize lines.
          // Reading stops at end of input or at the first empty line.
          int iBatchCounter = 0;
          // the map to handle the batch
          Map<String ,List<Mutation>> batch = new HashMap<String ,List<Mutation>>(batchSize);
          
          String line;
          // loop over all lines
          while((line = in.readLine()) != null && line.length() != 0){
              
              // commit the batch if it's size is big enough
              if( (iBatchCounter % batchSize) == 0 && iBatchCounter != 0){
                  // Commit the Batch
                  processBatch(batch);         
                  batch.clear();
                  iBatchCounter = 0;
              }
              iBatchCounter++;
              
              // if a "" value is set in the file
              if(line.endsWith(delimiter)){
                  // String.split drops trailing empty fields, so a line such as k,c, would lose
                  // its value; appending 00 gives a one-byte zero value and keeps the field count.
                  System.out.println("found empty value ( not supported yet ), adding zero: " + line);
                  line += "00";
              }
              // The delimiter is used as a regular expression, so characters such as | or . must
              // be escaped to be taken literally.
              String[] columnPath = line.split(delimiter);
              // The program exits at once on a malformed line, so rows already gathered in the
              // unsent batch are not written.
              if( columnPath.length != 3 && columnPath.length != 4 ){
                  System.out.println("ERROR! invalid line: " + line);
                  System.exit(0);
              }
              // Four fields mean key, super column, column, value; three fields mean key, column,
              // value.
              boolean superColumn = (columnPath.length == 4);
      
              List<Mutation> mutations = batch.get(columnPath[0]);
              if(mutations == null){
                  mutations = new LinkedList<Mutation>();
                  batch.put(columnPath[0], mutations);    
              }
              // Column and super column names use the platform default charset; only the value is
              // hex-decoded.
              byte[] col = ( superColumn ? columnPath[2].getBytes() : columnPath[1].getBytes());
              byte[] value = SerializationUtils.fromHexString( superColumn ? columnPath[3] : columnPath[2]); 
              byte[] superCol = (superColumn ? columnPath[1].getBytes() : null);
              
              Column column = new Column();
              column.name = ByteBuffer.wrap(col);
              column.value = ByteBuffer.wrap(value);
              column.setTimestamp(CassandraClient.getTimeStamp());
              ColumnOrSuperColumn columnOrSuperColumn = new ColumnOrSuperColumn();
              if(superColumn){
                  // Each super column mutation carries a single column, so several lines for the
                  // same key and super column become separate mutations.
                  List<Column> columns = new LinkedList<Column>();
                  columns.add(column);
                  SuperColumn sc = new SuperColumn( ByteBuffer.wrap(superCol) , columns);
                  columnOrSuperColumn.super_column = sc;
              }else{
                  columnOrSuperColumn.setColumn(column);
              }
              
              Mutation mutation = new Mutation();
              mutation.setColumn_or_supercolumn(columnOrSuperColumn);
              mutations.add(mutation);                         
          }
          // flush the rest of the batch
          if( iBatchCounter > 0){
              // This sends the final partial batch, for example the last two lines when 8 lines
              // are read with batchSize 3.
              processBatch(batch);            
          }
      } catch( FileNotFoundException e ){
        e.printStackTrace();  
      }catch(IOException e){
          e.printStackTrace();  
      }       
  }
  
  // process a batch
  public static void processBatch( Map<String ,List<Mutation>> batch){
      // All keys of the batch are queued before a single flush. Any exception prints the batch
      // keys and is swallowed, so main goes on with the next batch and this one is not retried.
      try { 
          Iterator<Map.Entry<String, List<Mutation>>> iter = batch.entrySet().iterator(); 
          while (iter.hasNext()) {             
              Map.Entry<String, List<Mutation>> entry = iter.next();
              byte[] key = keyInterpretor == INTERPRETOR.HEXA ? SerializationUtils.fromHexString(entry.getKey()) : entry.getKey().getBytes();
              cassandra.addToBatch(cf, ByteBuffer.wrap(key) , entry.getValue());
          }
          cassandra.flush();
      }catch(Exception e){
          printFailedBatch(batch);
          e.printStackTrace();
      }
  }
  
  // print the keys of the failed batch
  private static void printFailedBatch(Map<String ,List<Mutation>> batch) {
      System.out.println("\nfailed batch:");
      Iterator<Map.Entry<String, List<Mutation>>> iter = batch.entrySet().iterator(); 
      while (iter.hasNext()) {
          Map.Entry<String, List<Mutation>> entry = iter.next();
          System.out.println("key:"+entry.getKey());
      }
  }
  
  // parse a command line argument
  public static String parseArgument( String arg, String[] legalValues){
      // Exactly two parts are accepted: a=b=c gives three and a= gives one, since split drops the
      // trailing empty part; both cases exit.
      String[] pair = arg.split("=");
      if( pair.length != 2 ){
          System.out.println("ERROR! argument \"" + arg + "\" must be <name>=<value>");
          System.exit(0);
      }
      if(legalValues == null){
          return pair[1];
      }
      // Matching ignores case but the value is returned as typed, so callers compare
      // case-insensitively too.
      for (int i = 0; i < legalValues.length; i++) {        
          if(pair[1].equalsIgnoreCase(legalValues[i]))
              return pair[1];            
      }
              
      System.out.println("ERROR! \"" + pair[1] + "\" is not supported for the \"" + pair[0] +"\" parameter");
      String supported = "";
      for (int i = 0; i < legalValues.length; i++) {
          supported +=legalValues[i];
          supported +=", ";
      }
      System.out.println("Supprted values: " + supported);
      // System.exit does not return; the return below only satisfies the method's return type.
      System.exit(0);
      return "";
  }
  
}
