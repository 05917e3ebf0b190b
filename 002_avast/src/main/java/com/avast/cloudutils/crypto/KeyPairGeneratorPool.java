/*
 * Supplies KeyPairGenerator instances through the Pool base class, each made for one algorithm and
 * provider. Each generator is initialized either with a parameter spec or with a key size. The
 * constructor checks that the provider is registered and offers a KeyPairGenerator for the
 * algorithm, then builds one instance so that bad parameters surface at once as CryptoException.
 * createInstance overrides the Pool hook and repeats getInstance and initialize for every new
 * generator.
 */
package com.avast.cloudutils.crypto;

import com.avast.cloudutils.pool.Pool;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;

/**
 * Pool of KeyPairGenerator objects.
 *
 */
public class KeyPairGeneratorPool extends Pool<KeyPairGenerator> {
	private static final String SERVICE_TYPE = "KeyPairGenerator";
	private final String algo;
	private final String provider;
	private final AlgorithmParameterSpec algoParamSpec;
	/**
	 * Set to -1 when a parameter spec is given, and read only when algoParamSpec is null.
	 */
	private final int keysize;


	static {
		// Registers BC, which the constructors without a provider name use by default.
		CryptoService.init();
	}

	/**
	 * Uses RSA with BC; the spec carries the key size and the public exponent.
	 */
	public static KeyPairGeneratorPool newRSAPool(RSAKeyGenParameterSpec algoSpec) throws CryptoException {
		return new KeyPairGeneratorPool("RSA", algoSpec);
	}

	public KeyPairGeneratorPool(String algorithm, int keysize) throws CryptoException {
		this(algorithm, "BC", null, keysize);
	}

	public KeyPairGeneratorPool(String algorithm, AlgorithmParameterSpec algoParamSpecs) throws CryptoException {
		this(algorithm, "BC", algoParamSpecs, -1);
	}

	public KeyPairGeneratorPool(String algorithm, String provider, int keysize) throws CryptoException {
		this(algorithm, provider, null, keysize);
	}

	public KeyPairGeneratorPool(String algorithm, String provider, AlgorithmParameterSpec algoParamSpecs) throws CryptoException {
		this(algorithm, provider, algoParamSpecs, -1);
	}

	private KeyPairGeneratorPool(String algorithm, String provider, AlgorithmParameterSpec algoParamSpecs, int keysize) throws CryptoException {
		this.algo = algorithm;
		this.provider = provider;
		this.algoParamSpec = algoParamSpecs;
		this.keysize = keysize;

		//some basic checks
		if (Security.getProvider(provider) == null) {
			throw new CryptoException("No provider found for name " + provider);
		}

		// Asks this provider itself, so an algorithm offered only by another provider still fails
		// here.
		if (Security.getProvider(provider).getService(SERVICE_TYPE, algorithm) == null) {
			throw new CryptoException("Provider does not support algorithm " + algorithm + " for service type " + SERVICE_TYPE);
		}

		try {
			// Builds and drops one generator, so a bad spec or key size fails now and not at first
			// pool use.
			createInstance(); //check direct failure (fails directly in ctor)
		} catch (RuntimeException ex) {
			throw new CryptoException("Error creating pool!", ex);
		}

	}


	@Override
	protected KeyPairGenerator createInstance() {
		try {
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance(algo, provider);
			// A non-null spec takes precedence, and keysize is ignored.
			if (algoParamSpec != null) {
				keyGen.initialize(algoParamSpec);
			} else {
				keyGen.initialize(keysize);
			}

			return keyGen;
		} catch (NoSuchAlgorithmException ex) {
			throw new RuntimeException("Algorithm " + algo + " support disappered in the middle of execution???", ex);
		} catch (NoSuchProviderException ex) {
			throw new RuntimeException("Provider " + provider + " disappered in the middle of execution???", ex);
		} catch (InvalidAlgorithmParameterException ex) {
			throw new RuntimeException("Invalid AlgorithmParameterSpecs!", ex);
		}
	}

}
