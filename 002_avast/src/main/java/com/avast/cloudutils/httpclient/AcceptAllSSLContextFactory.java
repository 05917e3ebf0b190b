/*
 * Builds a TLS SSLContext whose trust manager accepts whatever certificate chain the peer
 * presents. Both check methods only log the auth type and chain at debug level and never throw, so
 * no chain is rejected. A new context is created on each call and seeded with a new SecureRandom.
 */
package com.avast.cloudutils.httpclient;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SSL factory which accepts ANY SSL certificate
 */
public class AcceptAllSSLContextFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(AcceptAllSSLContextFactory.class);

    /**
     * Returns SSL context which trusts everything
     *
     * @return Initialized SSL context that trusts everything
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.security.KeyManagementException
     */
    public static SSLContext getSSLContext() throws NoSuchAlgorithmException, KeyManagementException {
        // getInstance throws NoSuchAlgorithmException if no provider offers TLS, and init may
        // throw KeyManagementException; both reach the caller.
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(new KeyManager[]{new KeyManager() {
        }}, new TrustManager[]{new X509TrustManager() {

            public void checkClientTrusted(X509Certificate[] xcs, String string) throws CertificateException {
                LOGGER.debug("Client trusted: " + string + ", " + Arrays.toString(xcs));
            }

            // Returning normally is what marks the server chain as accepted; a
            // CertificateException here would abort the handshake.
            public void checkServerTrusted(X509Certificate[] xcs, String string) throws CertificateException {
                LOGGER.debug("Server trusted: " + string + ", " + Arrays.toString(xcs));
            }

            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }
        }}, new SecureRandom());

        return ctx;
    }
}
