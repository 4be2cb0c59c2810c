/*
 * Wraps a JCA RSA private key and forwards every RSAPrivateKey method to it. getInstance builds
 * one from PKCS#8 bytes through the platform RSA KeyFactory.
 */
package com.quatetix.engine.x509;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

public class EngineRSAPrivateKey implements RSAPrivateKey {
	public RSAPrivateKey rsaPrivateKey;

	/**
	 * Leaves rsaPrivateKey null, so every getter throws NullPointerException until the field is
	 * assigned.
	 */
	public EngineRSAPrivateKey() {
		super();
	}

	public EngineRSAPrivateKey(RSAPrivateKey rsaPrivateKey) {
		super();
		this.rsaPrivateKey = rsaPrivateKey;
	}
	
	public static EngineRSAPrivateKey getInstance(byte[] encodedKeys) throws NoSuchAlgorithmException, InvalidKeySpecException {
		PKCS8EncodedKeySpec encoded = new PKCS8EncodedKeySpec(encodedKeys);
		KeyFactory factory = KeyFactory.getInstance("RSA");
		// An RSA factory yields RSA keys, so the cast holds. Bad encodings surface as
		// InvalidKeySpecException.
		RSAPrivateKey rsaPrivateKey = (RSAPrivateKey) factory.generatePrivate(encoded);
		return new EngineRSAPrivateKey(rsaPrivateKey);
	}

	@Override
	public BigInteger getPrivateExponent() {
		return rsaPrivateKey.getPrivateExponent();
	}

	@Override
	public String getAlgorithm() {
		return rsaPrivateKey.getAlgorithm();
	}

	@Override
	public String getFormat() {
		return rsaPrivateKey.getFormat();
	}

	@Override
	public byte[] getEncoded() {
		return rsaPrivateKey.getEncoded();
	}

	@Override
	public BigInteger getModulus() {
		return rsaPrivateKey.getModulus();
	}
}
