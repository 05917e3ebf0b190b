package com.avast.cloudutils.crypto;

import com.avast.cloudutils.pool.Pool;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class CryptoService {


	public static final String BOUNCY_CASTLE_PROVIDER = "BC";
	static {
		if (Security.getProvider(BOUNCY_CASTLE_PROVIDER) == null) {
			//register the BouncyCastle provider
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	/**
	 * Calling this from other classes' static blocks makes sure the registration above has run.
	 */
	public static void init() {
		//to make sure the static ctor is called (will add our provider)
	}

	public static Pool<MessageDigest> getMDPool(String algorithm) throws CryptoException {
		try {
			Pool<MessageDigest> ret = new Pool<MessageDigest>() {
				{
					// Creating one instance up front makes an unknown algorithm fail at pool
					// creation as CryptoException, not on first use.
					createInstance(); //check direct failure
				}

				@Override
				protected MessageDigest createInstance() {
					try {
						return MessageDigest.getInstance(algorithm, BOUNCY_CASTLE_PROVIDER);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
				
				@Override
				protected void cleanUp(MessageDigest instance) {
					super.cleanUp(instance);
					// Digest state is cleared before reuse, so a returned instance never leaks
					// earlier partial input.
					instance.reset();
				}
			};
			return ret;
		} catch (Exception e) {

			throw new CryptoException("Error creating pool!", e);
		}
	}

	private static final String PKCS12 = "PKCS12";

	public static KeyStore toPKCS12KeyStore(PrivateKey priKey, X509Certificate[] certs, String password) throws CryptoException {
		try {
			KeyStore store = KeyStore.getInstance(PKCS12, BOUNCY_CASTLE_PROVIDER);
			// Loading null creates an empty store.
			store.load(null, password.toCharArray()); //initialize an empty store

			// the alias can be used to fetch the key from the store, e.g. store.getKey("client_key")
			store.setKeyEntry("client_key", priKey, password.toCharArray(), certs);
			return store;
		} catch (Exception ex) {
			throw new CryptoException(ex);
		}
	}

}
