package com.avast.cloudutils.cassandra.astyanax;

import com.google.common.base.Preconditions;

import java.util.Random;

/**
 * utility for precision failing of operations in tests
 * 
 */
public class Failure<E extends Exception> {
	public interface ExceptionFactory<E extends Exception> {
		E create();
	}

	private final ExceptionFactory<E> factory;

	public Failure(final ExceptionFactory<E> factory) {
		super();
		this.factory = factory;
	}

	/**
	 * throws the factory's exception with the given probability
	 * 
	 * @param chance
	 *            probability of failure in percent (0-100)
	 * @throws E
	 */
	public void fail(final int chance) throws E {
		// Accepts 0 to 100 inclusive. Any other value throws IllegalArgumentException.
		Preconditions.checkArgument(chance > -1 && chance < 101);

		final Random random = new Random();
		// roll is 0 to 99 and throws when roll >= bound. For chance 30, bound is 70 and rolls 70
		// to 99 throw, which is 30 of the 100 outcomes. For chance 0 it never throws.
		final int bound = 100 - chance;
		final int roll = random.nextInt(100);
		if (roll >= bound) {
			throw factory.create();
		}
	}

	/**
	 * The chance is split evenly between the failures by integer division, e.g. 30 across two
	 * gives 15 each. The first one that fires is thrown, wrapped in a RuntimeException.
	 */
	public static void failFinally(final int chance, final Failure... failures) {

		for (final Failure failure : failures) {
			try {
				failure.fail(chance / failures.length);
			} catch (final Exception e) {
				throw new RuntimeException(e);
			}
		}

		final Random random = new Random();
		try {
			// The failure is picked at random and fails with the whole chance.
			failures[random.nextInt(failures.length)].fail(chance);
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}
}
