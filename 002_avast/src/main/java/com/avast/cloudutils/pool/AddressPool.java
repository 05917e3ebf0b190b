/*
 * Supplies one socket address per getNext call for the next connection.
 */
package com.avast.cloudutils.pool;

import java.net.InetSocketAddress;

public interface AddressPool {

    InetSocketAddress getNext();

}
