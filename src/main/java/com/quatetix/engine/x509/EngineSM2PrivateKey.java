/*
 * An SM2 private key that holds the scalar d and, when known, the matching public key. Keys are
 * read from PKCS#8 bytes (getInstance), from a raw 32-byte value (parse), or from their parts.
 * getEncoded needs the public key, because it embeds it. It writes a PrivateKeyInfo with
 * id_ecPublicKey and the SM2 parameters, or only the private-key structure when keyType is 2.
 */
package com.quatetix.engine.x509;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import com.quatetix.engine.util.Util;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PrivateKey;

public class EngineSM2PrivateKey implements PrivateKey {
	public static final int SM2_KEY_SIZE = 32;
	public BigInteger d;
	/**
	 * Defaults to 0. Only the value 2 changes what getEncoded returns.
	 */
	public int keyType;
	public EngineSM2PublicKey engineSM2PublicKey;

	public EngineSM2PrivateKey(EngineSM2PrivateKeyStructure keyStructure) {
		this.d = keyStructure.getKey();
		this.engineSM2PublicKey = new EngineSM2PublicKey(new EngineSM2PublicKeyStructure(keyStructure.getPublicKey()));
	}

	public EngineSM2PrivateKey(byte[] d, byte[] publicKey) {
		this.d = Util.byteConvertInteger(d);
		this.engineSM2PublicKey = EngineSM2PublicKey.parse(publicKey);
	}

	/**
	 * No public key is set, so getEncoded() returns null. getEncoded(true) still works.
	 */
	public EngineSM2PrivateKey(BigInteger d) {
		this.d = d;
	}
	public EngineSM2PrivateKey(BigInteger d,EngineSM2PublicKey engineSM2PublicKey) {
		this.d = d;
		this.engineSM2PublicKey=engineSM2PublicKey;
	}

	public static EngineSM2PrivateKey getInstance(PrivateKey privateKey) throws IOException {
		return getInstance(privateKey.getEncoded());
	}

	public static EngineSM2PrivateKey getInstance(byte[] encoded) throws IOException {
		PrivateKeyInfo info = PrivateKeyInfo.getInstance(new ASN1InputStream(encoded).readObject());
		// The inner private key must parse to a SEQUENCE for this cast.
		EngineSM2PrivateKeyStructure keyStructure = new EngineSM2PrivateKeyStructure((ASN1Sequence) info.parsePrivateKey());
		return new EngineSM2PrivateKey(keyStructure);
	}
	
	public static EngineSM2PrivateKey parse(byte[] data) {
		// Requires exactly 32 bytes. The value of d is not range-checked.
		if (data.length != SM2_KEY_SIZE)
			throw new IllegalArgumentException("bytes lenth is not suit 32 bytes:" +data.length);
		return parse(Util.byteConvertInteger(data));
	}

	public static EngineSM2PrivateKey parse(BigInteger d) {
		return new EngineSM2PrivateKey(d);
	}

	@Override
	public String getAlgorithm() {

		return "SM2";
	}

	@Override
	public String getFormat() {

		return "PKCS#8";
	}

	public byte[] getEncoded(boolean ifCompressed) {

		if (ifCompressed)
			return Util.byteConvert32Bytes(d);
		else {
			 return getEncoded();
		}
	}
	
	@Override
	public byte[] getEncoded() {
		try {
			
			// Returns null when any public-key part is missing, since both output forms embed it.
			if (engineSM2PublicKey == null || engineSM2PublicKey.x == null || engineSM2PublicKey.y == null)
				return null;

			DERBitString pubkey = new DERBitString(new EngineSM2PublicKeyStructure(engineSM2PublicKey.x, engineSM2PublicKey.y).getPublicKey());

			EngineSM2PrivateKeyStructure engineSM2PrivateKeyStructure = new EngineSM2PrivateKeyStructure(d, pubkey, null);

			if (keyType == 2) {
				return engineSM2PrivateKeyStructure.getEncoded();
			} 

			PrivateKeyInfo info = new PrivateKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, EngineSM2PublicKey.SM2),
					engineSM2PrivateKeyStructure);
			return info.getEncoded();
		} catch (IOException e) {
			return null;
		}
	}

	public BigInteger getD() {
		return d;
	}

	public void setD(byte[] d) {
		setD(Util.byteConvertInteger(d));
	}

	public void setD(BigInteger d) {
		this.d = d;
	}

	public EngineSM2PublicKey getEngineSM2PublicKey() {
		return this.engineSM2PublicKey;
	}

	public void setEngineSM2PublicKey(EngineSM2PublicKey engineSM2PublicKey) {
		this.engineSM2PublicKey = engineSM2PublicKey;
	}

}
