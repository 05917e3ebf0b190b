/*
 * Fluent builder that fills one DefaultHttpRequest and sends it through an HTTPClient, through a
 * Pool of clients, or asynchronously. The asynchronous path uses a static cached thread pool
 * shared by every helper. All send paths funnel into send(HTTPClient, long), which turns any
 * failure, and a timed-out null response, into IOException.
 */
package com.avast.cloudutils.httpclient;

import com.avast.cloudutils.pool.Pool;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple class to help building HTTP requests and parsing responses. It also contains few methods to help with
 * HTTP client pool
 */
public class HTTPClientHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(HTTPClientHelper.class);
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();

    private final DefaultHttpRequest request;

    private HTTPClientHelper(HttpVersion version, HttpMethod method, String uri) {
        request = new DefaultHttpRequest(version, method, uri);
    }

    public static HTTPClientHelper newRequest(HttpVersion version, HttpMethod method, String uri) {
        return new HTTPClientHelper(version, method, uri);
    }

    public static HTTPClientHelper newPostRequest(String uri) {
        return new HTTPClientHelper(HttpVersion.HTTP_1_1, HttpMethod.POST, uri);
    }

    public static HTTPClientHelper newGetRequest(String uri) {
        return new HTTPClientHelper(HttpVersion.HTTP_1_1, HttpMethod.GET, uri);
    }

    /**
     * Sends content and sets Content-Length
     *
     * @param content
     * @return Helper
     */
    public HTTPClientHelper content(byte[] content) {
        // The bytes are copied into a Netty buffer and Content-Length is set from the array
        // length, so 12 bytes give 12. addHeader adds and does not replace, so calling content
        // twice leaves two Content-Length values.
        request.setContent(ChannelBuffers.copiedBuffer(content));
        return addHeader(HttpHeaders.Names.CONTENT_LENGTH, content.length);
    }

    public HTTPClientHelper addHeader(String header, Object value) {
        request.addHeader(header, value);
        return this;
    }

    /**
     * Returns the helper's own request, so later calls on the helper still change it.
     */
    public DefaultHttpRequest build() {
        return request;
    }

    /**
     * A null result from HTTPClient.send means the timeout passed with no response; it becomes
     * IOException("No response!"). Any other exception is wrapped.
     */
    public DefaultHttpResponse send(HTTPClient client, long timeout) throws IOException {
        DefaultHttpResponse response;
        try {
            response = client.send(request, timeout);
        } catch (Exception e) {
            throw new IOException(e);
        }
        if (response != null) {
            return response;
        } else {
            throw new IOException("No response!");
        }
    }

    /**
     * The client goes back through returnInstance whether or not send threw; if getInstance
     * throws, c stays null and nothing is returned.
     */
    public DefaultHttpResponse send(Pool<HTTPClient> pool, long timeout) throws IOException {
        HTTPClient c = null;
        try {
            c = pool.getInstance();
            return send(c, timeout);
        } finally {
            if (c != null) {
                pool.returnInstance(c);
            }
        }
    }

    public void sendAsync(final Pool<HTTPClient> pool,
                          final long timeout,
                          final AsyncResponse<DefaultHttpResponse> response) throws IOException {
        // The callback runs on the pool thread; if responseReceived itself throws, the catch also
        // calls exception on the same callback.
        threadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    DefaultHttpResponse send = HTTPClientHelper.this.send(pool, timeout);
                    if (response != null) {
                        response.responseReceived(send);
                    }

                } catch (Exception ex) {
                    LOGGER.error("Some error occured sending proxy setting change", ex);
                    if (response != null) {
                        response.exception(ex);
                    }
                }
            }
        });

    }

}
