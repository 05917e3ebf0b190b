/*
 * Holds SSL handler settings that are injected through ConfigProperty fields, with defaults for
 * the optional ones. The PostConstruct init must run before any getter is used. It can turn the
 * keystore and trust-store names into filesystem paths of classpath resources. It also turns the
 * cipher list into the array and flag that getAllowedCiphers and hasAllowedCiphers return.
 */
package com.avast.cloudutils.ssl.configuration;

import com.avast.syringe.config.ConfigProperty;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

public final class SSLHandlerConfigurationImpl implements SSLHandlerConfiguration {

    @ConfigProperty(optional = true)
    private boolean inTestUsage = false;
    /**
     * This provider name goes to KeyStore.getInstance for both the keystore and the trust store.
     */
    @ConfigProperty(optional = true)
    private String keyStoreProvider = "SunJSSE";
    @ConfigProperty(optional = true)
    private String trustManagerAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
    @ConfigProperty(optional = true)
    private String keyManagerAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
    @ConfigProperty(optional = true)
    private String trustedCertificatePath = null;
    @ConfigProperty
    private String keystorePath;
    @ConfigProperty
    private String keystorePassword;
    @ConfigProperty
    private String protocol;
    @ConfigProperty
    private boolean enableRenegotiation;
    /**
     * Defaults to server mode; when this is false, SSLHandlerFactory puts the engine in client
     * mode.
     */
    @ConfigProperty(optional = true)
    private boolean isServerMode = true;
    @ConfigProperty(optional = true)
    private List<String> ciphers = null;
    /**
     * These two are set only by init. They stay null and false when ciphers is absent or empty, so
     * callers check hasAllowedCiphers before reading the array.
     */
    private String[] allowedCiphers;
    private boolean hasAllowedCiphers = false;
    /**
     * SSLHandlerFactory uses this type for the trust store too, so both files must share one
     * format.
     */
    @ConfigProperty(optional = true)
    private String keystoreType = "pkcs12";

    @PostConstruct
    public void init() throws Exception {
        if (inTestUsage) {
            // Names resolve relative to this class, or from the classpath root when they start
            // with '/'. A name that does not resolve gives a null resource, and init then fails
            // with a NullPointerException.
            this.keystorePath = this.getClass().getResource(keystorePath).getPath();
            if (this.trustedCertificatePath != null) {
                this.trustedCertificatePath = this.getClass().getResource(this.trustedCertificatePath).getPath();
            }
        }
        // An empty list counts as no list, so the engine keeps its default cipher suites.
        if (ciphers != null && ciphers.size() > 0) {
            allowedCiphers = ciphers.toArray(new String[ciphers.size()]);
            hasAllowedCiphers = true;
        }
    }

    @Override
    public final String getKeystorePath() {
        return keystorePath;
    }

    @Override
    public final String getKeystorePassword() {
        return keystorePassword;
    }

    @Override
    public final String getProtocol() {
        return protocol;
    }

    @Override
    public boolean isEnableRenegotiation() {
        return enableRenegotiation;
    }

    @Override
    public boolean hasAllowedCiphers() {
        return hasAllowedCiphers;
    }

    @Override
    public String[] getAllowedCiphers() {
        return allowedCiphers;
    }

    @Override
    public String getKeystoreType() {
        return keystoreType;
    }

    @Override
    public String getTrustManagerAlgorithm() {
        return trustManagerAlgorithm;
    }

    @Override
    public String getKeyManagerAlgorithm() {
        return keyManagerAlgorithm;
    }

    @Override
    public String getKeystoreProvider() {
        return keyStoreProvider;
    }

    @Override
    public boolean isServerMode() {
        return isServerMode;
    }

    @Override
    public String getTrustedCertificatePath() {
        return trustedCertificatePath;
    }
}
