/*
 * Pools TCPClient instances for one host, port and SSL choice, on top of commons-pool's
 * StackObjectPool, which hands out the most recently returned idle client first. The inner factory
 * builds a client on demand and closes it when the pool destroys it. Activation, passivation and
 * validation do nothing, so a returned client is lent out again as is.
 */
package com.avast.cloudutils.tcpclient;

import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.StackObjectPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TCPClientPool extends StackObjectPool {

    private static final Logger LOGGER = LoggerFactory.getLogger(TCPClientPool.class);

    /**
     * Creates an instance
     */
    public TCPClientPool(final String host, final int port, final boolean useSSL) {
        super(new TCPClientFactory(host, port, useSSL));
    }

    @Override
    public synchronized TCPClient borrowObject() throws Exception {
        return (TCPClient) super.borrowObject();
    }

    private static class TCPClientFactory implements PoolableObjectFactory {

        private final static Logger LOGGER = LoggerFactory.getLogger(TCPClientPool.class);
        private final String host;
        private final int port;
        private final boolean useSSL;

        private TCPClientFactory(final String host, final int port, final boolean useSSL) {
            this.host = host;
            this.port = port;
            this.useSSL = useSSL;
        }

        @Override
        public synchronized Object makeObject() throws Exception {
            LOGGER.debug("Creating http client");
            return new TCPClient(host, port, useSSL);

        }

        @Override
        public synchronized void destroyObject(final Object obj) throws Exception {
            LOGGER.debug("Destroying " + obj);
            TCPClient client = (TCPClient) obj;
            client.close();
        }

        @Override
        public boolean validateObject(final Object obj) {
            // Every client counts as valid, so no check runs on borrow or return.
            return true;
        }

        @Override
        public void activateObject(final Object obj) throws Exception {
        }

        @Override
        public void passivateObject(final Object obj) throws Exception {
        }
    }
}
