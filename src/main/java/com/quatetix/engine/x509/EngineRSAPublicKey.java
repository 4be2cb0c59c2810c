/*
 * Wraps a JCA RSA public key and forwards the RSAPublicKey getters to it. getInstance reads X.509
 * SubjectPublicKeyInfo bytes. getPublicKeyData and parse use a fixed 516-byte layout: a 4-byte
 * size header, then the modulus in a 256-byte field, then the public exponent in a 256-byte field,
 * each value right-aligned.
 */
package com.quatetix.engine.x509;

import org.bouncycastle.asn1.DERObjectIdentifier;
import com.quatetix.engine.util.Util;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class EngineRSAPublicKey implements RSAPublicKey {
	public RSAPublicKey rsaPublicKey;
	public static final DERObjectIdentifier RSA = new DERObjectIdentifier("1.2.840.113549.1.1.1");

	public EngineRSAPublicKey() {
		super();
	}

	public EngineRSAPublicKey(RSAPublicKey rsaPublicKey) {
		super();
		this.rsaPublicKey = rsaPublicKey;
	}

	public static EngineRSAPublicKey getInstance(byte[] encodedKeys) throws NoSuchAlgorithmException, InvalidKeySpecException {
		KeyFactory factory = KeyFactory.getInstance("RSA");
		X509EncodedKeySpec encoded = new X509EncodedKeySpec(encodedKeys);
		RSAPublicKey rsaPublicKey = (RSAPublicKey) factory.generatePublic(encoded);

		return new EngineRSAPublicKey(rsaPublicKey);
	}
	
	
	public static EngineRSAPublicKey parse(byte[] data) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
		EngineRSAPublicKey engineRSAPublicKey = new EngineRSAPublicKey();
		// Input must be exactly 4 + 256 + 256 = 516 bytes.
		if (data.length != RSA_PUBLIC_KEY_SIZE + 4 + RSA_PUBLIC_KEY_SIZE)
			throw new IOException("length err");
		int offset = 0;
		// The field width is the second header byte times 32. A byte of 8 gives 256, and a byte of
		// 4 gives 128.
		int size = data[1]<<5;
		offset += 4;
		byte[] n = new byte[size];
		byte[] e = new byte[size];
		// Reads the last size bytes of each 256-byte field, which matches the right alignment that
		// byteConvertRSABytes writes.
		System.arraycopy(data, offset + RSA_PUBLIC_KEY_SIZE - size, n, 0, size);
		offset += RSA_PUBLIC_KEY_SIZE;
		System.arraycopy(data, offset + RSA_PUBLIC_KEY_SIZE - size, e, 0, size);
		KeyFactory factory = KeyFactory.getInstance("RSA");
		RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(new BigInteger(1, n), new BigInteger(1, e));
		RSAPublicKey pub = (RSAPublicKey) factory.generatePublic(rsaPublicKeySpec);
		engineRSAPublicKey.rsaPublicKey = pub;
		return engineRSAPublicKey;
	}
	
	public static final int RSA_PUBLIC_KEY_SIZE = 256;
	
	public byte[] getPublicKeyData() {
		byte[] data = new byte[4 + RSA_PUBLIC_KEY_SIZE + RSA_PUBLIC_KEY_SIZE];
		// Rounds the bit length up to a multiple of 1024. For example, 2047 bits becomes 2048, and
		// 1025 bits also becomes 2048.
		int modulus = (rsaPublicKey.getModulus().bitLength() + 1023) / 1024 * 1024;
		byte[] bytesSize = Util.intToBytes(modulus);
		// Both values are stretched to 256 bytes, so offsets in the layout do not depend on key
		// size.
		byte[] n = byteConvertRSABytes(rsaPublicKey.getModulus());
		byte[] e = byteConvertRSABytes(rsaPublicKey.getPublicExponent());
		int offset = 0;
		System.arraycopy(bytesSize, 0, data, offset, 4);
		offset += 4;
		System.arraycopy(n, 0, data, offset, n.length);
		offset += RSA_PUBLIC_KEY_SIZE;
		System.arraycopy(e, 0, data, offset, e.length);
		return data;
	}

	@Override
	public BigInteger getPublicExponent() {
		return rsaPublicKey.getPublicExponent();
	}

	@Override
	public String getAlgorithm() {

		return rsaPublicKey.getAlgorithm();
	}

	@Override
	public String getFormat() {

		return rsaPublicKey.getFormat();
	}

	@Override
	public byte[] getEncoded() {

		return rsaPublicKey.getEncoded();
	}

	@Override
	public BigInteger getModulus() {

		return rsaPublicKey.getModulus();
	}
	
	/**
	 * toByteArray adds a leading zero when the top bit is set, so a 2048-bit modulus comes back as
	 * 257 bytes and its first byte is dropped. Shorter values are left-padded with zeros. For
	 * example, the 3 bytes of 65537 land in the last 3 slots.
	 */
	public static byte[] byteConvertRSABytes(BigInteger n) {
		if (n == null)
			return null;
		byte tmpd[] = null;
		if (n.toByteArray().length == 257) {
			tmpd = new byte[256];
			System.arraycopy(n.toByteArray(), 1, tmpd, 0, 256);
		} else if (n.toByteArray().length == 256) {
			tmpd = n.toByteArray();
		} else {
			tmpd = new byte[256];
			for (int i = 0; i < 256 - n.toByteArray().length; i++) {
				tmpd[i] = 0;
			}
			System.arraycopy(n.toByteArray(), 0, tmpd, 256 - n.toByteArray().length, n.toByteArray().length);
		}
		return tmpd;
	}


}
