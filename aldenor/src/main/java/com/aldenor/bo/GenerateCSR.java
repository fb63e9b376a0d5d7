/*
 * Generates 2048-bit RSA key pairs from the default provider or from a given one, and exposes the
 * public key, its encoding and the private key. Each getInstance call builds a new object and a
 * new pair. The keys are kept in static fields, so every instance returns the newest pair. main
 * keeps generating pairs until both RSA primes pass a leading-bits test.
 */
package com.aldenor.bo;

import com.aldenor.util.MyLogger;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenerateCSR {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(GenerateCSR.class);
	/**
	 * Static, so each construction overwrites the keys that earlier instances return.
	 */
	private static PublicKey publicKey = null;
	private static PrivateKey privateKey = null;
	private static KeyPairGenerator keyGen = null;
	private static GenerateCSR gcsr = null;
	private KeyPair keyPair = null;

	private GenerateCSR() {
		try {
			keyGen = KeyPairGenerator.getInstance("RSA");
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}
		keyGen.initialize(2048, new SecureRandom());
		keyPair = keyGen.generateKeyPair();

		publicKey = keyPair.getPublic();
		privateKey = keyPair.getPrivate();

	}

	/**
	 * A missing RSA algorithm becomes an unchecked ProviderException, so callers need no checked
	 * catch.
	 */
	private GenerateCSR(Provider provider) {
		try {
			keyGen = KeyPairGenerator.getInstance("RSA", provider);
		} catch (NoSuchAlgorithmException e1) {
			throw new ProviderException(e1);
		}
		keyGen.initialize(2048, new SecureRandom());
		keyPair = keyGen.generateKeyPair();

		publicKey = keyPair.getPublic();
		privateKey = keyPair.getPrivate();

	}

	/**
	 * provider must not be null, because getName is called on it before any key is generated.
	 */
	public static GenerateCSR getInstance(Provider provider) {
		MyLogger.log("---- generating key pair for provider:" + provider.getName()) ;
		LOGGER.info("---- generating key pair for provider:" + provider.getName());
		gcsr = new GenerateCSR(provider);
		return gcsr;
	}

	public static GenerateCSR getInstance() {
		gcsr = new GenerateCSR();
		return gcsr;
	}

	public byte[] getEnocdedPublicKey() {
		return publicKey.getEncoded();

	}

	public PublicKey getPublicKey() {
		return publicKey;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	/**
	 * Tries up to ten pairs and stops at the first where both primes pass. If the third pair
	 * passes, it prints "Attempts : 1" and "Attempts : 2", then "Accepted after 2 attempts.",
	 * valid 1 and notvalid 2. The break skips the attempts line for the accepted pair.
	 */
	public static void main(String[] args) throws Exception {
		int attempts = 0;
		int validattempts = 0;
		int valid=0;
		int notvalid=0;
		for (int i = 1; i <= 10; i++) {
			attempts++;
			GenerateCSR gcsr = GenerateCSR.getInstance();

			PrivateKey privateKey = gcsr.getPrivateKey();

			// A private key without CRT parts skips the test and counts as neither valid nor
			// notvalid.
			if (privateKey instanceof RSAPrivateCrtKey) {
				RSAPrivateCrtKey crtKey = (RSAPrivateCrtKey) privateKey;
				BigInteger p = crtKey.getPrimeP();
				BigInteger q = crtKey.getPrimeQ();

				if (isPrimePrefixGreaterThanB505(p) && isPrimePrefixGreaterThanB505(q)) {
					System.out.println("Accepted after " + validattempts + " attempts.");
					valid++;
					validattempts = 0;
					break;
				} else {
					notvalid++;
					validattempts++;
				}
			}

			System.out.println("Attempts : " + attempts);
		}
		System.out.println("valid : " + valid);
		System.out.println("notvalid : " + notvalid);
	}

	// checks whether the top 16 bits of the prime exceed 0xB505 (46341)
	private static boolean isPrimePrefixGreaterThanB505(BigInteger prime) {
		byte[] bytes = prime.toByteArray();
		// toByteArray is two's complement, so a positive value with its top bit set gains a
		// leading zero sign byte, which is skipped. Leading bytes B6 00 give 0xB600 = 46592, which
		// passes.
		int start = (bytes[0] == 0) ? 1 : 0;
		if (bytes.length - start < 2) {
			return false;
		}
		int value = ((bytes[start] & 0xFF) << 8) | (bytes[start + 1] & 0xFF);
		return value > 46341; 
	}

	/**
	 * Keeps the low-order bytes. The value 128 gives raw [00, 80]; length 1 trims it to [80], and
	 * length 3 pads it to [00, 00, 80].
	 */
	private static byte[] toFixedLengthBytes(BigInteger value, int length) {

		byte[] raw = value.toByteArray();

		if (raw.length == length) {
			return raw;
		} else if (raw.length > length) {
			// Remove excess leading bytes
			int diff = raw.length - length;
			byte[] trimmed = new byte[length];
			System.arraycopy(raw, diff, trimmed, 0, length);
			return trimmed;

		} else {
			// Left pad with zeros to the desired length

			byte[] padded = new byte[length];
			System.arraycopy(raw, 0, padded, length - raw.length, raw.length);
			return padded;
		}
	}

	private static String byteArrayToHexString(byte[] b) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			// Adding 0x100 forces three hex digits, and substring(1) keeps the last two. Byte 0x0A
			// gives 266, which is "10a", which becomes "0a".
			buffer.append(Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1));
		}
		return buffer.toString();
	}
}
