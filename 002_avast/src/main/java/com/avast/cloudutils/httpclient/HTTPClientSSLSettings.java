/*
 * Builds the SSLContext for an HTTP client from optional client key material and a single pinned
 * server certificate. setClientCert and setClientCertFile store PKCS12 bytes plus their password,
 * setServerCert and setServerCertFile store a PEMStorage with exactly one certificate, and
 * getSSLContext combines them. The key store bytes are turned into key managers when getSSLContext
 * runs. The trust manager reads acceptAll and pemStorage from this instance at handshake time, so
 * later setter calls change how contexts that were already built check servers. Failures are
 * wrapped in CryptoException.
 */
package com.avast.cloudutils.httpclient;

import com.avast.cloudutils.crypto.CryptoException;
import com.avast.cloudutils.crypto.CryptoService;
import com.avast.cloudutils.crypto.PEMStorage;
import com.avast.cloudutils.stream.StreamUtils;
import com.google.common.base.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTTPClientSSLSettings {
	/**
	 * Used both to write and to reopen the PKCS12 store that setClientCert builds, which is why
	 * setClientCert also copies it into clientCertFilePassword.
	 */
	private static final String DEFAULT_PKCS12_PASSWORD = "mnc07n3ld0hmf_!!";
	private final static Logger LOGGER = LoggerFactory.getLogger(HTTPClientSSLSettings.class);
	/**
	 * Left null by the one-argument and no-argument constructors, in which case getSSLContext
	 * looks up algo without naming a provider.
	 */
	private String provider;

	private volatile String clientCertFilePassword = null;

	/**
	 * Volatile because the trust manager reads it on handshake threads, possibly after
	 * getSSLContext has returned.
	 */
	private volatile boolean acceptAll;

	private volatile PEMStorage pemStorage = null;

	private final String algo;

	public static final String TLS = "TLS";

	/**
	 * PKCS12 bytes; while null, getManagers returns null and no client key managers are built.
	 */
	private byte[] clientKeyStore = null;

	public HTTPClientSSLSettings(String algorithm) {
		algo = algorithm;
		provider = null;
	}

	public HTTPClientSSLSettings(String algorithm, String provider) {
		algo = algorithm;
		this.provider = provider;
	}

	/**
	 * @return SSL Settings that accepts all certs
	 */
	public static HTTPClientSSLSettings acceptAllTLS() {
		// Uses the TLS algorithm and turns off every server certificate check.
		HTTPClientSSLSettings all = new HTTPClientSSLSettings();
		all.setAcceptAllCerts(true);
		return all;
	}

	public HTTPClientSSLSettings() {
		algo = TLS;
	}

	public void setClientCert(PEMStorage pem) throws CryptoException {
		Preconditions.checkNotNull(pem);
		// Exactly one certificate is required, so a PEM with 0 or 2 certificates throws before
		// anything is stored.
		if (pem.getCerts().isEmpty() || pem.getCerts().size() > 1) {
			throw new IllegalArgumentException("Illegal size of server certificates in PEM - must be 1, was "
					+ pem.getCerts().size());
		}

		if (pem.getPrivateKeys().isEmpty() || pem.getPrivateKeys().size() > 1) {
			throw new IllegalArgumentException("Illegal size of server certificates in PEM - must be 1, was "
					+ pem.getCerts().size());
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
			// The store holds the only private key and the only certificate under the fixed
			// password.
			KeyStore store = CryptoService.toPKCS12KeyStore(pem.getPrivateKeys().get(0),
					pem.getCerts().toArray(new X509Certificate[] {}), DEFAULT_PKCS12_PASSWORD);
			store.store(baos, DEFAULT_PKCS12_PASSWORD.toCharArray());
			baos.flush();
			baos.close();
		} catch (Exception e) {
			throw new CryptoException("Error creating pkcs12 ", e);
		}

		// Both fields are assigned only after the store was written, so a failure keeps the
		// earlier client key settings.
		this.clientKeyStore = baos.toByteArray();
		this.clientCertFilePassword = DEFAULT_PKCS12_PASSWORD;
	}

	public void setClientCertFile(String pkcs12file, String password) throws IOException {
		Preconditions.checkNotNull(pkcs12file);
		Preconditions.checkNotNull(password);

		// The file is only read here; it is parsed when getSSLContext runs, so a wrong password
		// surfaces there as CryptoException.
		this.clientKeyStore = StreamUtils.readStream(new FileInputStream(pkcs12file), 2048, true);
		this.clientCertFilePassword = password;
	}

	public void setServerCert(PEMStorage pem) {
		Preconditions.checkNotNull(pem);
		if (pem.getCerts().isEmpty() || pem.getCerts().size() > 1) {
			throw new IllegalArgumentException("Illegal size of server certificates in PEM - must be 1, was "
					+ pem.getCerts().size());
		}
		this.pemStorage = pem;
	}

	public void setServerCertFile(String serverCertPEMFile) throws IOException, CryptoException {
		Preconditions.checkNotNull(serverCertPEMFile);
		// The file is decoded as ASCII text, and the same single-certificate rule then applies
		// through setServerCert.
		PEMStorage pem = new PEMStorage(new String(StreamUtils.readStream(new FileInputStream(serverCertPEMFile),
				1024, true), "ASCII"));
		setServerCert(pem);
	}

	public void setAcceptAllCerts(boolean acceptAll) {
		this.acceptAll = acceptAll;
	}

	public SSLContext getSSLContext() throws CryptoException {
		try {
			SSLContext ctx;
			if (this.provider != null) {
				ctx = SSLContext.getInstance(this.algo, this.provider);
			} else {
				ctx = SSLContext.getInstance(this.algo);
			}

			// Exactly one trust manager is installed, and it reads fields of the enclosing
			// instance on every check rather than copying them.
			ctx.init(getManagers(this.algo, this.clientKeyStore, this.clientCertFilePassword),
					new TrustManager[] { new X509TrustManager() {

						@Override
						public void checkClientTrusted(X509Certificate[] chain, String authType)
								throws CertificateException {
							// Meant for client-side use only; being asked to check a client throws
							// IllegalStateException, not CertificateException.
							throw new IllegalStateException("Checking client certificate - should not");
						}

						@Override
						public void checkServerTrusted(X509Certificate[] chain, String authType)
								throws CertificateException {
							// acceptAll is tested first, so a pinned certificate is ignored while
							// it is set.
							if (acceptAll) {
								return;
							}
							if (pemStorage == null) {
								throw new CertificateException("Certificate verification is on but no server cert found!");
							}
							X509Certificate serverCert = pemStorage.getCerts().get(0);
							// Returns on the first chain entry that equals the pinned certificate
							// or whose signature verifies with the pinned certificate's public key
							// under the provider named "BC". A SignatureException moves on to the
							// next entry, while other verify failures stop at once. An empty chain
							// goes straight to the final throw.
							for (X509Certificate cert : chain) {
								if (cert.equals(serverCert)) {
									return;
								}
								try {
									cert.verify(serverCert.getPublicKey(), "BC");
									return;
								} catch (NoSuchAlgorithmException ex) {
									LOGGER.error("Unsupported algorithm!", ex);
									throw new CertificateException(ex);
								} catch (InvalidKeyException ex) {
									LOGGER.error("Invalid key!", ex);
									throw new CertificateException(ex);
								} catch (NoSuchProviderException ex) {
									LOGGER.error("Unsupported crypto provider!", ex);
									throw new CertificateException(ex);
								} catch (SignatureException ex) {
									LOGGER.warn("Error in signature", ex);
								}
							}
							throw new CertificateException("Invalid certificate - not trusted or unable to verify!");
						}

						@Override
						public X509Certificate[] getAcceptedIssuers() {
							if (pemStorage == null) {
								return new X509Certificate[0];
							}
							// The single pinned certificate is reported as the only accepted
							// issuer.
							return new X509Certificate[] { HTTPClientSSLSettings.this.pemStorage
									.getCerts().get(0) };
						}
					} }, new SecureRandom());

			return ctx;
		} catch (Exception e) {
			throw new CryptoException(e);
		}
	}

	private static KeyManager[] getManagers(String algo, byte[] pkcs12File, String password)
			throws NoSuchAlgorithmException, KeyStoreException, FileNotFoundException, IOException,
			CertificateException, UnrecoverableKeyException, KeyManagementException {
		// A null result reaches SSLContext.init as null key managers, so the installed providers'
		// default key manager is used instead.
		if (pkcs12File == null || password == null) {
			return null;
		}

		// SunX509 and PKCS12 are fixed here and do not depend on the provider field.
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");

		KeyStore keyStore = KeyStore.getInstance("PKCS12");

		InputStream keyInput = new ByteArrayInputStream(pkcs12File);
		char[] pass = null;
		if (password != null) {
			pass = password.toCharArray();
		}
		keyStore.load(keyInput, pass);
		keyInput.close();

		keyManagerFactory.init(keyStore, pass);

		SSLContext context = SSLContext.getInstance(algo);
		context.init(keyManagerFactory.getKeyManagers(), null, new SecureRandom());

		return keyManagerFactory.getKeyManagers();
	}

}
