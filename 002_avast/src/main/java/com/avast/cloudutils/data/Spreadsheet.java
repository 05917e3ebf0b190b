package com.avast.cloudutils.data;

import com.google.common.base.Splitter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Provides simple parsing and writing of separated-value (CSV) data.
 */

public class Spreadsheet {

    /**
     * Used only for parsing; writeTo takes its own separator.
     */
    private final char separator;
    
    private String[] cols = new String[0];
    
    private List<String[]> data = new ArrayList<String[]>();
    
    public Spreadsheet(String[] colNames, List<String[]> data){
        this.cols = colNames;
        this.data.addAll(data);   
        separator = ';';
    }
    
    /**
     *
     * @param out csv data outputstream
     * @param writeHeaders set to true to write the column names as the first line
     * @param separator column separator
     * @param escapeChar character that is doubled when it occurs in a value
     */
    public void writeTo(OutputStream out, boolean writeHeaders, char separator, char escapeChar) throws IOException{        
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out));        
        
        if(writeHeaders){
            bw.write(toLine(cols, separator, escapeChar));
            bw.write('\n');
        }
        
        for(String[] line: data){
            bw.write(toLine(line, separator, escapeChar));
            bw.write('\n');
        }
        
        bw.flush();
    }
    
    /**
     * Lines are split on the separator and each field is trimmed; quoting is not recognised, so a
     * separator inside a value splits it.
     */
    public Spreadsheet(InputStream input, char separator, boolean firstLineIsColNames) throws IOException{
        this.separator = separator;
        parse(input, firstLineIsColNames);
    }
    
    /**
     * Returns colName index
     * @return colName index or -1 if colName not exists
     */
    public int getColIndex(String colName){
        
        for(int i=0; i<this.cols.length; i++){
            String cn = cols[i];
            // Case-insensitive match; the first matching column wins.
            if(cn.equalsIgnoreCase(colName)){
                return i;
            }
        }
        
        return -1;
    }
    
    public String[] getColNames(){
        return Arrays.copyOf(this.cols, this.cols.length);
    }
    
    /**
     * Returns value for given row and column
     * @param colName name of column
     * @param row row to read value from
     * @return String value
     */
    public String getValue(String colName, int row){
        return getValue(getColIndex(colName), row);
    }

    /**
     * Returns value for given row and column
     * @param col column index to read data from
     * @param row row to read data from
     * @return String value
     */
    public String getValue(int col, int row){
        // Out-of-range rows or columns give null rather than an exception; rows may differ in
        // length.
        if(row < 0 || row >= data.size()){
            return null;
        }

        String[] cols = data.get(row);

        if(col < 0 || col >= cols.length){
            return null;
        }
        
        return cols[col];
    }
    
    public String[] getRow(int row) {
        if(row < 0 || row >= data.size()){
            return null;
        }
        
        return data.get(row);
    }

    /**
     * Get count of data lines
     * @return data lines count
     */
    public int getRowCount() {
        return this.data.size();
    }
    
    
    private void parse(InputStream input, boolean firstLineIsColNames) throws IOException{        
        BufferedReader br = new BufferedReader(new InputStreamReader(input));
        
        if(firstLineIsColNames){
            String cols = br.readLine();
            if(cols == null){
                // Empty input leaves no columns and no rows.
                return;
            }else{
                this.cols = iterableToArray(Splitter.on(separator).trimResults().split(cols));
            }
        }
        
        String line;
        
        while((line = br.readLine()) != null){
            String[] dts = iterableToArray(Splitter.on(separator).trimResults().split(line));            
            data.add(dts);            
        }
    }

    private String[] iterableToArray(Iterable<String> in) {
        
        List<String> list = new ArrayList<String>();
        
        for(String s: in){
            list.add(s);
        }
        
        return list.toArray(new String[0]);
    }
    
    private String[] trimArray(String[] in){
        String[] out = new String[in.length];
        
        for(int i=0; i<in.length; i++){
            if(in[i] != null){
                out[i] = in[i].trim();
            }
        }
        
        return out;
    }

    private String toLine(String[] cols, char separator, char escapeChar) {
        StringBuilder sb = new StringBuilder();
        
        for(int i=0; i<cols.length; i++){
            String col = cols[i];
            
            //escape if neccessary
            col = escape(col,escapeChar);
            
            sb.append(col);
            
            if(i<cols.length-1){
                sb.append(separator);
            }
        }
        
        return sb.toString();
    }

    private String escape(String col, char escapeChar) {        
        char[] chars = col.toCharArray();
        StringBuilder sb = new StringBuilder();
        
        for(char c: chars){
            sb.append(c);
            
            // Doubles every occurrence, e.g. with escape '"' the value a"b is written as a""b;
            // separators in values are not escaped.
            if(c == escapeChar){
                sb.append(c);
            }
        }
        
        return sb.toString();
    }
    
}
