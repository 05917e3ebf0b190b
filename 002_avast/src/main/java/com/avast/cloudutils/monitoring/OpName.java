/*
 * Value object naming a monitored operation; equality, hash and string form all come from the
 * wrapped name alone.
 */
package com.avast.cloudutils.monitoring;

/**
 * Name of a monitored operation, created by {@link OpMonitor#newOpName(String)}.
 */
public class OpName {

	private final String name;

	public OpName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof OpName && name.equals(((OpName) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
