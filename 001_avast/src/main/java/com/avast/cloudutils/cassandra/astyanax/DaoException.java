/*
 * Checked exception that only wraps an underlying cause, keeping it as the cause.
 */
package com.avast.cloudutils.cassandra.astyanax;

public class DaoException extends Exception {

	public DaoException(Throwable cause) {
		super(cause);
	}
}
