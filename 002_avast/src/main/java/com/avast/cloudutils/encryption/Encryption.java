/*
 * Wraps javax.crypto Cipher for AES in CBC mode with PKCS5 padding and for ARCFOUR, handing out
 * one cached object per algorithm from a static map. Each encrypt or decrypt call builds a fresh
 * Cipher from the stored names, so an instance keeps only its algorithm settings between calls.
 * AES needs an IV and falls back to a fixed default when given none; ARCFOUR never takes one. The
 * static test methods time SHA digests and symmetric round trips with Randoms input and print
 * averages and throughput.
 */
package com.avast.cloudutils.encryption;

import com.avast.cloudutils.randoms.Randoms;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Encryption {
	public enum EncryptionAlgorithm {
		AES, ARCFOUR;
	}

	private static final Logger LOGGER = LoggerFactory.getLogger(Encryption.class);
	/**
	 * 16 bytes to match the AES block size that CBC requires of an IV.
	 */
	private static final byte[] NULL_IV = new byte[]{0x00,0x00, 0x00, 0x00,0x00,0x00, 0x00, 0x00,0x00 ,0x00,0x00, 0x00, 0x00, 0x00,0x00,0x00};

	private EncryptionAlgorithm algo = null;
	/**
	 * cipher names the key algorithm for SecretKeySpec and mode is the Cipher transformation; both
	 * stay empty for a null algorithm.
	 */
	private String cipher = "";
	private String mode = "";
	private static Map<EncryptionAlgorithm, Encryption> instances  = new ConcurrentHashMap<>();

	protected Encryption(EncryptionAlgorithm encAlgo) {
		algo = encAlgo;
		if (encAlgo == EncryptionAlgorithm.AES) {
			cipher = "AES";
			mode = "AES/CBC/PKCS5Padding";
		} else if (encAlgo == EncryptionAlgorithm.ARCFOUR) {
			cipher = "ARCFOUR";
			mode = "ARCFOUR";
		}
	}

	/**
	 * Creates an instance the first time an algorithm is asked for, then always returns the object
	 * found in the map after the put.
	 */
	public static Encryption getInstance(EncryptionAlgorithm algo) {
		if (instances.get(algo) == null) {
			Encryption d = new Encryption(algo);
			instances.put(algo, d);
		}
		return instances.get(algo);
	}

	/**
	 * The key must suit the cipher (16, 24 or 32 bytes for AES) or init throws
	 * InvalidKeyException; a wrong AES key usually shows up as a BadPaddingException from doFinal.
	 */
	public byte[] decrypt(byte[] payload, byte[] key, byte[] iniV) throws Exception {
		LOGGER.debug("Decrypting payload, length: " + payload.length);
		if (iniV == null) iniV = NULL_IV;
		Cipher c = Cipher.getInstance(mode);
		SecretKeySpec secretKeySpec = new SecretKeySpec(key, cipher);

		if (algo == EncryptionAlgorithm.AES) {
			IvParameterSpec iv = new IvParameterSpec(iniV);
			c.init(Cipher.DECRYPT_MODE, secretKeySpec, iv);
		} else {
			c.init(Cipher.DECRYPT_MODE, secretKeySpec);
		}

		// ARCFOUR output has the same length as its input; AES strips the padding that encrypt
		// added.
		byte[] outBytes = c.doFinal(payload);
		LOGGER.debug("Decrypted length " + outBytes.length);

		return outBytes;
	}

	public byte[] encrypt(byte[] payload, byte[] key, byte[] iniV) throws Exception {
		LOGGER.debug("Encrypting payload, length: " + payload.length);
		if (iniV == null) iniV = NULL_IV;
		Cipher c = Cipher.getInstance(mode);
		SecretKeySpec secretKeySpec = new SecretKeySpec(key, cipher);

		if (algo == EncryptionAlgorithm.AES) {
			IvParameterSpec iv = new IvParameterSpec(iniV);
			c.init(Cipher.ENCRYPT_MODE, secretKeySpec, iv);
		} else {
			c.init(Cipher.ENCRYPT_MODE, secretKeySpec);
		}

		// PKCS5 always adds 1 to 16 bytes, so a 512-byte AES plaintext becomes 528 bytes.
		byte[] outBytes = c.doFinal(payload);
		LOGGER.debug("Encrypted length " + outBytes.length);

		return outBytes;
	}

	/**
	 * Passing null makes the default IV apply, so these forms only round-trip with each other or
	 * with an explicit default IV.
	 */
	public byte[] decrypt(byte[] payload, byte[] key) throws Exception {
		return decrypt(payload, key, null);
	}

	public byte[] encrypt(byte[] payload, byte[] key) throws Exception {
		return encrypt(payload, key, null);
	}

	/**
	 * Runs only the hash benchmark; testSymmetric is not called.
	 */
	public static void main(String[] test) throws Exception {
		Encryption.testHash();
	}

	public static void testHash() throws Exception {

		int cnt = 5000;

		Randoms r = new Randoms(0L);

		Set<String> algorithms = new TreeSet<>(Arrays.asList(new String[] { "SHA", "SHA-256", "SHA-512" }));
		Set<Integer> dataSizes = new TreeSet<>(Arrays.asList(new Integer[] { 128, 256, 512, 1024, 2048, 4096 }));

		for (String algorithm : algorithms) {

			for (int dataSize : dataSizes) {
				long total = 0l;
				for (int i = 0; i < cnt; i++) {

					byte[] data = r.randomGUID(dataSize);

					// The timed span also includes the MessageDigest lookup, not only the digest.
					long start = System.nanoTime();
					MessageDigest digest = MessageDigest.getInstance(algorithm);
					digest.digest(data);
					long end = System.nanoTime();
					total += (end - start);
				}

				// Nanoseconds become an average per digest in milliseconds: 50,000,000 ns over
				// 5000 runs is 0.01 ms.
				double hashAvg = (double) total / 1000000.0 / (double) cnt;
				// Bytes per nanosecond times 1,000,000 gives bytes per millisecond, then times
				// 1000 and divided by 1,048,576 gives MB/s, truncated at each step: 640,000 bytes
				// in 50,000,000 ns gives 12,800, then 12.
				long througput = (dataSize * cnt * 1000000L) / total;
				througput = (througput * 1000l) / (1024l * 1024);
				// Digests per second: an average of 0.01 ms gives 100,000.
				double bbps = ((1.0 / hashAvg) * 1000.0);
				System.out.println(algorithm + " hash of " + dataSize + "bytes avg. time : " + hashAvg + "ms (" + througput + "MB/s), " + bbps + " byte blocks/s");

			}

		}
	}

	public static void testSymmetric() throws Exception {

		int cnt = 100000;

		Randoms r = new Randoms(0L);
		byte[] encKey = r.randomGUID(16);

		// TreeSet orders the enum by declaration, AES then ARCFOUR, and the sizes ascending.
		Set<EncryptionAlgorithm> algorithms = new TreeSet<>(Arrays.asList(new EncryptionAlgorithm[] { EncryptionAlgorithm.AES, EncryptionAlgorithm.ARCFOUR }));
		Set<Integer> dataSizes = new TreeSet<>(Arrays.asList(new Integer[] { 512, 1024, 2048 }));

		for (EncryptionAlgorithm algorithm : algorithms) {
			Encryption enc = Encryption.getInstance(algorithm);

			for (int dataSize : dataSizes) {
				long totalEncrypt = 0l;
				long totalDecrypt = 0l;
				for (int i = 0; i < cnt; i++) {

					byte[] plain = r.randomGUID(dataSize);

					// Timing uses whole milliseconds, so each total sums millisecond ticks rather
					// than exact durations.
					long start = System.currentTimeMillis();
					byte[] encrypted = enc.encrypt(plain, encKey);

					long end = System.currentTimeMillis();
					totalEncrypt += (end - start);

					start = System.currentTimeMillis();
					byte[] decrypted = enc.decrypt(encrypted, encKey);

					end = System.currentTimeMillis();
					totalDecrypt += (end - start);

					// Any round trip that does not give back the plaintext stops the benchmark.
					if (!Arrays.equals(plain, decrypted)) {
						throw new IllegalStateException("Plain != decrypted!!");
					}

				}

				double decryptAvg = (double) totalDecrypt / (double) cnt;
				double encryptAvg = (double) totalEncrypt / (double) cnt;

				// Bytes per millisecond scaled to MB/s: 51,200,000 bytes over 2000 ms gives
				// 25,600, then 24.
				long encryptionThrougput = (dataSize * cnt) / totalEncrypt;
				encryptionThrougput = (encryptionThrougput * 1000l) / (1024l * 1024);

				long decryptionThrougput = (dataSize * cnt) / totalDecrypt;
				decryptionThrougput = (decryptionThrougput * 1000l) / (1024l * 1024);

				// The printed size is the key length times 8, so a 16-byte key prints 128bit.
				System.out.println((encKey.length * 8) + "bit " + algorithm + " encryption of " + dataSize + "bytes avg. time : " + encryptAvg + "ms (" + encryptionThrougput + "MB/s)");
				System.out.println((encKey.length * 8) + "bit " + algorithm + " decryption of " + dataSize + "bytes avg. time : " + decryptAvg + "ms (" + decryptionThrougput + "MB/s)");

			}

		}

	}
}
