/*
 * Settings that SSLHandlerFactory reads to load its keystore and optional trust store, and to set
 * each SSL engine's mode, cipher suites and renegotiation.
 */
package com.avast.cloudutils.ssl.configuration;

public interface SSLHandlerConfiguration {

    boolean isServerMode();

    String getKeystoreProvider();

    String getKeystorePath();

    String getTrustedCertificatePath();

    String getKeystorePassword();

    String getProtocol();

    boolean isEnableRenegotiation();

    boolean hasAllowedCiphers();

    String[] getAllowedCiphers();

    String getKeystoreType();

    String getTrustManagerAlgorithm();

    String getKeyManagerAlgorithm();
}
