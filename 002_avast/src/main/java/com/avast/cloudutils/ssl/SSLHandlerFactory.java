package com.avast.cloudutils.ssl;

import com.avast.cloudutils.ssl.configuration.SSLHandlerConfiguration;
import com.avast.syringe.Provider;
import com.avast.syringe.config.ConfigProperty;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.annotation.PostConstruct;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.jboss.netty.handler.ssl.SslHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds one server-side SSLContext at startup and hands out a fresh SslHandler per call, each on
 * its own SSLEngine, because an engine carries the state of a single connection.
 */
public class SSLHandlerFactory implements Provider<SslHandler> {

    @ConfigProperty
    private SSLHandlerConfiguration configuration;
    private SSLContext serverContext;
    private final static Logger LOGGER = LoggerFactory.getLogger(SSLHandlerFactory.class);

    @PostConstruct
    public void init() {
        FileInputStream fin = null;
        try {
            // The keystore and the trust store are both opened with the same type, provider and
            // password.
            final KeyStore ks = KeyStore.getInstance(configuration.getKeystoreType(), configuration.getKeystoreProvider());
            fin = new FileInputStream(configuration.getKeystorePath());
            ks.load(fin, configuration.getKeystorePassword().toCharArray());

            TrustManager[] trustManagers = null;
            // With no trusted certificate path, trustManagers stays null and SSLContext.init falls
            // back to the platform's default trust managers.
            if (configuration.getTrustedCertificatePath() != null) {
                //if we have a path for trusted certificate, load it and set those trust managers
                fin.close();
                fin = new FileInputStream(configuration.getTrustedCertificatePath());
                final KeyStore trust = KeyStore.getInstance(configuration.getKeystoreType(), configuration.getKeystoreProvider());
                trust.load(fin, configuration.getKeystorePassword().toCharArray());
                final TrustManagerFactory tmf = TrustManagerFactory.getInstance(configuration.getTrustManagerAlgorithm());
                tmf.init(trust);
                trustManagers = tmf.getTrustManagers();//we should proper init trustmanager if path for trusted certificate flow is not emppty
            }
            // Set up key manager factory to use our key store
            final KeyManagerFactory kmf = KeyManagerFactory.getInstance(configuration.getKeyManagerAlgorithm());
            // The keystore password also unlocks the private keys, so every key entry must share
            // it.
            kmf.init(ks, configuration.getKeystorePassword().toCharArray());

            // Initialize the SSLContext to work with our key managers.
            serverContext = SSLContext.getInstance(configuration.getProtocol());
            serverContext.init(kmf.getKeyManagers(), trustManagers, new SecureRandom());
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            // Any failure is rethrown as an Error so that startup stops instead of leaving
            // serverContext null for getInstance to hit later.
            throw new Error(
                    "Failed to initialize SSLContext", e);
        } finally {
            // fin can point at either the keystore or the trust store file, depending on how far
            // loading got, and whichever one is open is closed here.
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                    LOGGER.warn(e.getMessage(),e);
                }
            }
        }
    }

    /**
     * Returns null if init has not run.
     */
    public SSLContext getContext() {
        return serverContext;
    }

    /**
     * Leaves TLS 1.3 out of a client engine's enabled protocols: netty 3's SslHandler drops the
     * records that follow a TLS 1.3 ServerHello in one read.
     */
    public static void leaveOutTls13(SSLEngine engine) {
        engine.setEnabledProtocols(Arrays.stream(engine.getEnabledProtocols()).filter(p -> !p.equals("TLSv1.3")).toArray(String[]::new));
    }

    /**
     * Makes a client engine, created for its peer's host and port, accept only a server
     * certificate issued for that host, as HTTPS does.
     */
    public static void checkHostName(SSLEngine engine) {
        SSLParameters parameters = engine.getSSLParameters();
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        engine.setSSLParameters(parameters);
    }

    @Override
    public SslHandler getInstance() throws Exception {
        final SSLEngine engine = serverContext.createSSLEngine();
        LOGGER.debug("Supported ciphers: " + Arrays.toString(engine.getSupportedCipherSuites()));
        LOGGER.debug("Supported protocols: " + Arrays.toString(engine.getSupportedProtocols()));
        // Server mode is the default, so an engine only starts the handshake as a client when the
        // configuration sets it to false.
        engine.setUseClientMode(!configuration.isServerMode());
        // Without an explicit list, the engine keeps the provider's default enabled cipher suites.
        if (configuration.hasAllowedCiphers() == true) {
            engine.setEnabledCipherSuites(configuration.getAllowedCiphers());
        }

        LOGGER.debug("Enabled ciphers set: " + Arrays.toString(engine.getEnabledCipherSuites()));
        final SslHandler handler = new SslHandler(engine);
        handler.setEnableRenegotiation(configuration.isEnableRenegotiation());
        return handler;
    }
}
