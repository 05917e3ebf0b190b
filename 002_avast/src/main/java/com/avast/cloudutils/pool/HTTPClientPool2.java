/*
 * Pools HTTPClient connections to one host and port on top of Pool, which decides when clients are
 * created, handed out and destroyed. Each constructor fixes how new clients are built: from a
 * plain-or-SSL flag or from explicit SSL settings, optionally with a maximum client count.
 */
package com.avast.cloudutils.pool;

import com.avast.cloudutils.httpclient.HTTPClient;
import com.avast.cloudutils.httpclient.HTTPClientSSLSettings;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTTPClientPool2 extends Pool<HTTPClient> {

    private static final Logger LOGGER = LoggerFactory.getLogger(HTTPClientPool2.class);
    
    private final String host;
    private final int port;
    private final boolean ssl;
    private final HTTPClientSSLSettings sslSet;
    
    public HTTPClientPool2(String host, int port, boolean ssl) {
        super();
        this.host = host;
        this.port = port;
        this.ssl = ssl;
        this.sslSet = null;
    }
    
    /**
     * Uses the given settings instead of the flag, which stays false; if the settings are null,
     * createInstance falls back to a plain client.
     */
    public HTTPClientPool2(String host, int port, HTTPClientSSLSettings ssl) {
        super();
        this.host = host;
        this.port = port;
        this.ssl = false;
        this.sslSet = ssl;
    }

    public HTTPClientPool2(String host, int port, boolean ssl, int maxSize) {
        super(maxSize);
        this.host = host;
        this.port = port;
        this.ssl = ssl;
        this.sslSet = null;
    }

    @Override
    protected HTTPClient createInstance() {
        if (sslSet == null) {
            return new HTTPClient(host, port, ssl);
        } else {
            return new HTTPClient(host, port, sslSet);
        }
    }

    @Override
    protected void destroy(HTTPClient instance) {
        // Pool.close calls this for each idle client; an IOException on close is logged, and the
        // remaining clients are still destroyed.
        super.destroy(instance);
        if (instance != null) {
            try {
                instance.close();
            } catch (IOException ex) {
                LOGGER.error("Error closing HTTPClient", ex);
            }
        }
    }
}
