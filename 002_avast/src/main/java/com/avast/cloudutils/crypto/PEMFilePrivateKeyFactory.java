/*
 * Loads exactly one private key from a PEM file and hands it out from getInstance. The path is
 * either set as a config property and read in postConstruct, or given to the constructor, which
 * calls postConstruct itself.
 */
package com.avast.cloudutils.crypto;

import com.avast.syringe.Provider;
import com.avast.syringe.config.ConfigProperty;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.util.List;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PEMFilePrivateKeyFactory implements Provider<PrivateKey> {

	private static final Logger LOGGER = LoggerFactory.getLogger(PEMFilePrivateKeyFactory.class);

	/**
	 * Path to the PEM file; it must be set before postConstruct runs.
	 */
	@ConfigProperty
	private String pemPrivateKeyFile;

	private PrivateKey key;

	public PEMFilePrivateKeyFactory() {
	}

	public PEMFilePrivateKeyFactory(String pemFile) {
		this.pemPrivateKeyFile = pemFile;
		postConstruct();
	}

	/**
	 * Keys from key pairs count too. Any count other than one throws IllegalStateException, while
	 * an I/O failure is only logged and leaves key null, so getInstance then returns null.
	 */
	@PostConstruct
	public void postConstruct() {

		try {
			PEMStorage ps = PEMStorage.load(new FileInputStream(new File(pemPrivateKeyFile)));
			List<PrivateKey> privateKeys = ps.getPrivateKeys();
			if (privateKeys.size() != 1) {
				throw new IllegalStateException("Expecting 1 private key, got " + privateKeys.size());
			}
			this.key = privateKeys.get(0);
		} catch (IOException e) {
			LOGGER.error("Unable to load private key!");
		}
		
		
	}

	public PrivateKey getInstance() throws Exception {
		return key;
	}
}
