/*
 * Stand-in for the Syringe DI framework's Provider type, which is not served by any registry.
 * Written from its callers: a component that hands out an instance of T.
 */
package com.avast.syringe;

public interface Provider<T> {

    T getInstance() throws Exception;
}
