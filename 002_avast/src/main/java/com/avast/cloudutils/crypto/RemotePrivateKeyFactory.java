/*
 * Fetches a PEM-encoded key pair over HTTPS and keeps its private key only if its public half
 * matches the public key of the first certificate in a local PEM file. postInject makes one
 * attempt right after injection. If that attempt fails, a background thread repeats load every
 * waitBeforeRetryMillis until one succeeds. Until then getKey and getInstance return null, and
 * loaded reports whether a key has arrived. The volatile key field is how the retrying thread
 * hands its result to callers on other threads.
 */
package com.avast.cloudutils.crypto;

import com.avast.cloudutils.ssl.SSLHandlerFactory;
import com.avast.syringe.Provider;
import com.avast.syringe.config.ConfigProperty;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.net.ssl.HttpsURLConnection;

import org.bouncycastle.util.Arrays;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemotePrivateKeyFactory implements Provider<PrivateKey> {

	private final static Logger LOGGER = LoggerFactory.getLogger(RemotePrivateKeyFactory.class);
	@ConfigProperty
	private int			port;
	@ConfigProperty
	private String		host;
	@ConfigProperty
	private String		site;
	@ConfigProperty(optional = true)
	private long		waitBeforeRetryMillis	= 5 * 1000;						// 5 seconds
	@ConfigProperty(optional = true)
	private Map<String, String>	headers					= new HashMap<String, String>();
	private volatile PrivateKey	key						= null;
	@ConfigProperty
	private SSLHandlerFactory sslHandler;
	@ConfigProperty(optional = true)
    private boolean inTestUsage         = false;
	
	@ConfigProperty
    private String              pathToCertForValidation;

	@PostConstruct
	public void postInject() throws FileNotFoundException, IOException, CryptoException{
	    if(inTestUsage){ // in test usage the certificate path is resolved as a classpath resource
	        // In test use the configured path is looked up as a classpath resource and replaced by
	        // that resource's file path; a name not on the classpath makes getResource return null
	        // and this line throw.
	        pathToCertForValidation = this.getClass().getResource(this.pathToCertForValidation).getPath();
	    }
		final String failedToLoad = "Unable to load private key, will keep trying.";
		boolean loaded = load();
		if (!loaded) {
			LOGGER.error(failedToLoad);
			// The thread has no exit other than a successful load; an interrupt only cuts the
			// current wait short and the loop goes on.
			Thread t = new Thread(){
				@Override
				public void run() {
					while (!load()) {
						LOGGER.error(failedToLoad);
						try {
							Thread.sleep(waitBeforeRetryMillis);
						} catch (InterruptedException ex) {
							LOGGER.error("Interrupted!", ex);
						}
					}
				} 
			};
			t.start();
		}
	}
	
	public boolean loaded(){
		return this.key!= null;
	}

	private void parseAndValidateKey(InputStream in) throws IOException, InvalidKeyException {
		PEMStorage incomingKey = PEMStorage.load(in);
		List<KeyPair> keyPairs = incomingKey.getKeyPairs();
		if (keyPairs.isEmpty()) {
			throw new IOException("No KeyPairs in response from server!");
		}
		// Only the first key pair in the response is used; any further pairs are ignored.
		KeyPair keyPair = keyPairs.get(0);
		PublicKey publicKey = keyPair.getPublic();
		LOGGER.debug("Received:\n"+keyPair.getPublic().toString());
		FileInputStream streamCert = new FileInputStream(this.pathToCertForValidation);
		PEMStorage certificate = PEMStorage.load(streamCert);
		LOGGER.debug("Matching:\n"+certificate.getCerts().get(0).getPublicKey().toString());
		// Keys are compared by their encoded bytes, so the served public key must be byte-for-byte
		// the one in the certificate.
		if (!Arrays.areEqual(certificate.getCerts().get(0).getPublicKey().getEncoded(), publicKey.getEncoded())) {
			throw new InvalidKeyException("Public keys dont match!");
		}
		key = keyPair.getPrivate();
	}

	private boolean load() {
		HttpsURLConnection urlConnection = null;
		try {
			sslHandler.init();
	        // site is appended right after the port, so it has to carry its own leading slash.
	        URL url = new URL("https://" + host + ":" + port + site);
			urlConnection = ( HttpsURLConnection ) url.openConnection();
			if(inTestUsage){
			    // Test use accepts any host name in the server certificate; otherwise the strict
			    // verifier requires the name to match host.
			    urlConnection.setHostnameVerifier(org.apache.http.conn.ssl.SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
			}else{
			    urlConnection.setHostnameVerifier(org.apache.http.conn.ssl.SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
			}
			urlConnection.setSSLSocketFactory(sslHandler.getContext().getSocketFactory());
			for (Map.Entry<String, String> header : headers.entrySet()) {
				urlConnection.setRequestProperty(header.getKey(), header.getValue());
			}
			urlConnection.connect();
			parseAndValidateKey(urlConnection.getInputStream());
			urlConnection.disconnect();
			return true;
		} catch (InvalidKeyException e) {
			LOGGER.error("Could not get/validate private key!", e);
		} catch (IOException e) {
			LOGGER.error("Could not establish a connection to get private key!", e);
		} finally {
			if ( urlConnection != null ) {
				urlConnection.disconnect();
			}
		}
		return false;
	}

	public PrivateKey getKey() {
		return this.key;
	}

	@Override
	public PrivateKey getInstance() throws Exception {
		return this.key;
	}
	
}
