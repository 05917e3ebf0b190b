/*
 * Parses PEM text into lists of certificates, key pairs, public keys, private keys and
 * certification requests, kept in the order they appear. Read-only views of those lists are
 * offered. load reads a stream as ASCII and hands it to the constructor. addAll merges another
 * storage, skipping entries equal to ones already present. getPrivateKeys also returns the private
 * halves of key pairs.
 */
package com.avast.cloudutils.crypto;

import com.avast.cloudutils.stream.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.openssl.PEMReader;

public class PEMStorage {
	

	public static final String PKCS12 = "PKCS12";
	public static final String JKS = "JKS";
	
	private final List<X509Certificate> certs = new ArrayList<>();
	private final List<KeyPair> keyPairs = new ArrayList<>();
	private final List<PublicKey> publicKeys = new ArrayList<>();
	private final List<PrivateKey> privateKeys = new ArrayList<>();
	private final List<CertificationRequest> requests = new ArrayList<>();

	static {
		CryptoService.init();
	}

	public static PEMStorage load(InputStream in) throws IOException {
		byte[] data = StreamUtils.readStream(in, 1024, true);
		// ASCII decoding is used because PEM is plain text.
		String pem = new String(data, "ASCII");
		return new PEMStorage(pem);
	}
	
	/**
	 * Appends, list by list and in the other storage's order, each entry not already equal to one
	 * here; other is left unchanged.
	 */
	public void addAll(PEMStorage other) {
		for (X509Certificate c: other.certs) {
			if (certs.contains(c) == false) {
				certs.add(c);
			}
		}
		
		for (KeyPair c: other.keyPairs) {
			if (keyPairs.contains(c) == false) {
				keyPairs.add(c);
			}
		}
		
		for (PublicKey c: other.publicKeys) {
			if (publicKeys.contains(c) == false) {
				publicKeys.add(c);
			}
		}
		
		for (PrivateKey c: other.privateKeys) {
			if (privateKeys.contains(c) == false) {
				privateKeys.add(c);
			}
		}

		for (CertificationRequest c: other.requests) {
			if (requests.contains(c) == false) {
				requests.add(c);
			}
		}
	}

	public PEMStorage(String pemData) throws IOException {

		// Reads objects through the BC provider until readObject returns null at the end of the
		// text.
		PEMReader reader = new PEMReader(new StringReader(pemData), null, CryptoService.BOUNCY_CASTLE_PROVIDER);
		Object obj;
		while ((obj = reader.readObject()) != null) {
			if (obj instanceof KeyPair) {
				keyPairs.add((KeyPair) obj);
			} else if (obj instanceof PublicKey) {
				publicKeys.add((PublicKey) obj);
			} else if (obj instanceof X509Certificate) {
				certs.add((X509Certificate) obj);
			} else if (obj instanceof PrivateKey) {
				privateKeys.add((PrivateKey) obj);
			} else if (obj instanceof CertificationRequest) {
				requests.add((CertificationRequest) obj);
			} else {
				// Any other object type rejects the whole input, and nothing parsed so far is
				// kept.
				throw new IOException("Unknown or unsupported object " + obj.getClass());
			}
		}
	}

	public List<CertificationRequest> getRequests() {
		return Collections.unmodifiableList(requests);
	}

	/**
	 * The HashSet collapses a key that appears both alone and inside a pair into one entry. The
	 * resulting order need not follow the file.
	 */
	public List<PrivateKey> getPrivateKeys() {
		Set<PrivateKey> privKeys = new HashSet<>();
		
		for (KeyPair kp: keyPairs) {
			privKeys.add(kp.getPrivate());
		}
		
		privKeys.addAll(privateKeys);
		
		
		// This is a new snapshot list, while the other getters return read-only views over the
		// live lists, which later addAll calls still change.
		return Collections.unmodifiableList(new ArrayList<>(privKeys));
	}

	public List<X509Certificate> getCerts() {
		return Collections.unmodifiableList(certs);
	}

	public List<KeyPair> getKeyPairs() {
		return Collections.unmodifiableList(keyPairs);
	}

	public List<PublicKey> getPublicKeys() {
		return Collections.unmodifiableList(publicKeys);
	}

}
