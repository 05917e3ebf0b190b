/*
 * Commons-pool StackObjectPool of HTTPClient instances for one host, port and SSL flag. Its inner
 * factory creates a client on each makeObject and closes it on destroyObject.
 */
package com.avast.cloudutils.httpclient;

import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.StackObjectPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP client pool, use just as any other commons-pool thingy
 */
@Deprecated()
public class HTTPClientPool extends StackObjectPool {

    private static final Logger LOGGER = LoggerFactory.getLogger(HTTPClientPool.class);

    public HTTPClientPool(String host, int port, boolean useSSL) {
        super(new HTTPClientFactory(host, port, useSSL));
    }

    @Override
    public synchronized HTTPClient borrowObject() throws Exception {
        // Narrows the pooled Object to HTTPClient and synchronizes on the pool.
        return (HTTPClient) super.borrowObject();
    }

    private static class HTTPClientFactory implements PoolableObjectFactory {

        private static final Logger LOGGER = LoggerFactory.getLogger(HTTPClientPool.class);
        private final String host;
        private final int port;
        private final boolean useSSL;

        private HTTPClientFactory(String host, int port, boolean useSSL) {
            this.host = host;
            this.port = port;
            this.useSSL = useSSL;
        }

        @Override
        public synchronized Object makeObject() throws Exception {
            LOGGER.debug("Creating http client");
            // Clients are created on demand with the 1 MB default content limit; each connects
            // only on its first send.
            return new HTTPClient(host, port, useSSL);
        }

        @Override
        public synchronized void destroyObject(Object obj) throws Exception {
            LOGGER.debug("Destroying " + obj);
            HTTPClient client = (HTTPClient) obj;
            // Closes the client's channels, NIO thread pools and timer.
            client.close();
        }

        @Override
        public boolean validateObject(Object obj) {
            // Every idle client passes validation; each HTTPClient.send opens its own connection,
            // so no open channel is kept between borrows.
            return true;
        }

        @Override
        public void activateObject(Object obj) throws Exception {
        }

        @Override
        public void passivateObject(Object obj) throws Exception {
        }
    }
}
