/*
 * Builds X.509 v3 certificates with Bouncy Castle and writes keys and certificates as PEM text. A
 * CertBuilder comes from newCertificate with issuer, subject, serial, validity dates, the public
 * key to certify and a signature algorithm name. addExtension may be called any number of times,
 * and sign must supply the signing private key before build is called. build turns the algorithm
 * name into signature and digest identifiers, signs with an RSA signer, and re-reads the encoded
 * result through the BC certificate factory to get a java.security X509Certificate.
 */
package com.avast.cloudutils.crypto;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;

public class Certificates {


	static {
		// Runs CryptoService's static initializer, which registers the BC provider that build asks
		// for by name.
		CryptoService.init();
	}

	public static class CertBuilder {
		/**
		 * Holds issuer, subject, serial, dates, public key and added extensions from construction
		 * until build.
		 */
		private final X509v3CertificateBuilder certGen;
		/**
		 * Set by sign; build throws IllegalStateException while it is still null.
		 */
		private PrivateKey signingPrivateKey = null;
		/**
		 * Recreated on every build from signingPrivateKey and signatureAlgorithm.
		 */
		private ContentSigner sigGen = null;
		private String signatureAlgorithm;

		/**
		 * The issuer string is parsed as an X500 name, then passed on to the String-subject
		 * constructor, which parses the subject as well.
		 */
		public CertBuilder(String issuer, String subject, BigInteger serial, Date validFrom, Date validTo,
				PublicKey certPublicKey, String signatureAlgorithm) throws CryptoException {
			this(new X500Name(issuer), subject, serial, validFrom, validTo, certPublicKey, signatureAlgorithm);
		}

		public CertBuilder(X500Name issuer, X500Name subject, BigInteger serial, Date validFrom, Date validTo,
				PublicKey certPublicKey, String signatureAlgorithm) throws CryptoException {
			this.signatureAlgorithm = signatureAlgorithm;
			// The public key's encoding is parsed as SubjectPublicKeyInfo, the form the
			// certificate builder takes.
			SubjectPublicKeyInfo keyInfo = SubjectPublicKeyInfo.getInstance(certPublicKey.getEncoded());
			certGen = new X509v3CertificateBuilder(issuer, serial, validFrom, validTo, subject, keyInfo);

		}

		public CertBuilder(X500Name issuer, String subject, BigInteger serial, Date validFrom, Date validTo,
				PublicKey certPublicKey, String signatureAlgorithm) throws CryptoException {
			this(issuer, new X500Name(subject), serial, validFrom, validTo, certPublicKey, signatureAlgorithm);
		}

		/**
		 * Returns this so calls can be chained; the library's CertIOException is rewrapped as
		 * CryptoException.
		 */
		public CertBuilder addExtension(ASN1ObjectIdentifier id, boolean critical, ASN1Encodable value)
				throws CryptoException {
			try {
				certGen.addExtension(id, critical, value);
				return this;
			} catch (CertIOException ex) {
				throw new CryptoException("Exception adding v3 extension", ex);
			}
		}

		/**
		 * Runs only at build time, so sign may come before or after addExtension. The digest is
		 * derived from the signature algorithm, so for example SHA256withRSA gives SHA-256.
		 */
		private void generateSigGen() throws CryptoException {
			if (signingPrivateKey == null) {
				throw new IllegalStateException("No signing private key! Must specify one!");
			}


			AlgorithmIdentifier sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder().find(signatureAlgorithm);
			AlgorithmIdentifier digAlgId = new DefaultDigestAlgorithmIdentifierFinder()
					.find(sigAlgId);

			try {
				// The private key is re-parsed from its encoding into the Bouncy Castle key
				// parameter that the RSA signer builder needs.
				AsymmetricKeyParameter privateKeyParameter = PrivateKeyFactory.createKey(signingPrivateKey.getEncoded());

				sigGen = new BcRSAContentSignerBuilder(sigAlgId, digAlgId).build(privateKeyParameter);
			} catch (Exception e) {
				throw new CryptoException("Error creating signed certificate!", e);
			}
		}

		/**
		 * Only stores the key; nothing is signed until build.
		 */
		public CertBuilder sign(PrivateKey caPrivateKey) throws CryptoException {
			this.signingPrivateKey = caPrivateKey;
			return this;
		}

		/**
		 * Any failure while encoding the signed structure or parsing it back becomes a
		 * CryptoException. A missing signing key instead surfaces as IllegalStateException from
		 * generateSigGen.
		 */
		public X509Certificate build() throws CryptoException {

			generateSigGen();
			X509CertificateHolder holder = certGen.build(sigGen);
			Certificate eeX509CertificateStructure = holder.toASN1Structure();

			try {
				CertificateFactory cf = CertificateFactory.getInstance("X.509",
						"BC");
				InputStream is1 = new ByteArrayInputStream(eeX509CertificateStructure.getEncoded());
				X509Certificate theCert = (X509Certificate) cf.generateCertificate(is1);
				is1.close();
				return theCert;
			} catch (Exception e) {
				throw new CryptoException("Unable to create certificate!", e);
			}
		}
	}

	/**
	 * The three overloads differ only in whether issuer and subject are strings or X500Name, and
	 * each calls the matching CertBuilder constructor.
	 */
	public static CertBuilder newCertificate(String issuer, String subject, BigInteger serial, Date validFrom, Date validTo,
			PublicKey certPublicKey, String signatureAlgorithm) throws CryptoException {
		return new CertBuilder(
				issuer,
				subject,
				serial,
				validFrom,
				validTo,
				certPublicKey,
				signatureAlgorithm);
	}

	public static CertBuilder newCertificate(X500Name issuer, String subject, BigInteger serial, Date validFrom, Date validTo,
			PublicKey certPublicKey, String signatureAlgorithm) throws CryptoException {
		return new CertBuilder(
				issuer,
				subject,
				serial,
				validFrom,
				validTo,
				certPublicKey,
				signatureAlgorithm);
	}

	public static CertBuilder newCertificate(X500Name issuer, X500Name subject, BigInteger serial, Date validFrom, Date validTo,
			PublicKey certPublicKey, String signatureAlgorithm) throws CryptoException {
		return new CertBuilder(
				issuer,
				subject,
				serial,
				validFrom,
				validTo,
				certPublicKey,
				signatureAlgorithm);
	}

	/**
	 * Writes one object in PEM form into a string, flushing before close so the returned text is
	 * complete.
	 */
	private static String toPEMObj(Object o) throws IOException {
		StringWriter sw = new StringWriter();
		PEMWriter writer = new PEMWriter(sw);
		writer.writeObject(o);
		writer.flush();
		writer.close();
		return sw.toString();
	}

	/**
	 * The public key block comes first, then the private key block, joined into one string.
	 */
	public static String toPEM(KeyPair key) throws IOException {
		return toPEMObj(key.getPublic()) + toPEMObj(key.getPrivate());
	}

	public static String toPEM(PrivateKey key) throws IOException {
		return toPEMObj(key);
	}

	public static String toPEM(X509Certificate cert) throws IOException {
		return toPEMObj(cert);
	}
}
