/*
 * Sends one HTTP POST of a byte array to a configured URL through a new HTTPClient per call,
 * closed afterwards.
 */
package com.avast.cloudutils.httpclient;

import com.avast.syringe.config.ConfigProperty;

import java.net.URI;

import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;

/**
 * POSTs data to targetURL with the configured Content-Type.
 */
public class Poster {

    @ConfigProperty
    private String targetURL;

    @ConfigProperty
    private String contentType;

    public DefaultHttpResponse post(byte[] data, long timeoutMillis) throws Exception {
        URI uri = new URI(targetURL);
        boolean ssl = "https".equalsIgnoreCase(uri.getScheme());
        int port = uri.getPort() != -1 ? uri.getPort() : (ssl ? 443 : 80);
        // An empty path becomes /, and any raw query is appended, so /a?b=1 is sent as given.
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        if (uri.getRawQuery() != null) {
            path += "?" + uri.getRawQuery();
        }
        HTTPClient client = new HTTPClient(uri.getHost(), port, ssl);
        try {
            return HTTPClientHelper.newPostRequest(path).addHeader(HttpHeaders.Names.HOST, uri.getHost())
                    .addHeader(HttpHeaders.Names.CONTENT_TYPE, contentType).content(data).send(client, timeoutMillis);
        } finally {
            // Runs even when sending throws, so no client outlives the call.
            client.close();
        }
    }
}
