/*
 * Holds an in-memory grid of rows, each an Object array indexed like the column name and class
 * arrays. A ReentrantLock guards every read and change of the row list, while the column arrays
 * are set only by the constructors and read without the lock. The Spreadsheet constructor copies
 * names and rows and types every column as String.
 */
package com.avast.cloudutils.data;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class Table {
	private String[] cols = new String[0];
	private Class<?>[] classes = new Class[0];
	private List<Object[]> data = new ArrayList<>();
	private ReentrantLock lock = new ReentrantLock();
	
	/**
	 * Keeps the given arrays as they are, without copying, so later changes by the caller show
	 * through; the two lengths must match or checkArgument throws.
	 */
	public Table(String cols[], Class<?>[] classes){
		Preconditions.checkNotNull(cols);
		Preconditions.checkNotNull(classes);
		Preconditions.checkArgument(cols.length == classes.length);
		this.cols = cols;
		this.classes = classes;
	}
	
	public Table(Spreadsheet sp) throws IOException{
		this.cols = Arrays.copyOf(sp.getColNames(), sp.getColNames().length);
		this.classes = new Class[cols.length];
		for (int i = 0; i < cols.length; i++) classes[i] = String.class;
		for (int i = 0; i < sp.getRowCount(); i++){
			data.add(Arrays.copyOf(sp.getRow(i), sp.getRow(i).length));
		}
	}
	
	/**
	 * Stores the array itself, with no check of its length against the column count; getValue
	 * returns null for columns past a short row.
	 */
	public void addRow(Object[] values){
		lock.lock();
		try {
			data.add(values);
		} finally {
			lock.unlock();
		}
	}
	
	public void deleteRow(int row){
		lock.lock();
		try {
			data.remove(row);
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Linear scan where the first case-insensitive match wins, so "NAME" finds a column named
	 * "name"; -1 means no match.
	 */
	public int getColIndex(String colName){
		for (int i = 0; i < cols.length; i++){
			String cn = cols[i];
			if (cn.equalsIgnoreCase(colName)) { return i; }
		}
		return -1;
	}
	
	public int getRowCount(){
		lock.lock();
		try {
			return data.size();
		} finally {
			lock.unlock();
		}
	}
	
	public int getColCount(){
		return cols.length;
	}
	
	public Class<?> getColClass(int colIndex){
		return classes[colIndex];
	}
	
	public Class<?> getColClass(String colName){
		return classes[getColIndex(colName)];
	}
	
	public String[] getColNames(){
		return Arrays.copyOf(cols, cols.length);
	}
	
	public void setValue(int row, int col, Object val){
		lock.lock();
		try {
			data.get(row)[col] = val;
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * An unknown name gives -1, which the range check in getValue turns into null.
	 */
	public <E> E getValue(String colName, int row, E e) {
		return getValue(getColIndex(colName), row, e);
	}
	
	@SuppressWarnings("unchecked")
	public <E> E getValue(int col, int row, E e){
		lock.lock();
		try {
			if (row >= data.size() || row < 0) { return null; }
			Object[] rowValues = data.get(row);
			if (col >= cols.length || col >= rowValues.length || col < 0) { return null; }
			return (E)rowValues[col];
		} finally {
			lock.unlock();
		}
	}
	
	public Class<?>[] getColClasses(){
		return this.classes;
	}
	
	/**
	 * Returns the stored array, not a copy, so writes to it change the table without taking the
	 * lock.
	 */
	public Object[] getRow(int row){
		lock.lock();
		try {
			if (row < data.size() && row > -1) return data.get(row);
			return null;
		} finally {
			lock.unlock();
		}
	}
}
