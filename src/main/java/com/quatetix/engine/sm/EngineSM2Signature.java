/*
 * Signs and verifies with SM2, following the init, update, then sign or verify order that the
 * state field enforces. In pre-treat mode, SM3 hashes Z (built from userId and the key's public
 * point) followed by the message, and signatures are exchanged in EngineSM2Result's getEncoded
 * form. Without pre-treat, the caller passes a finished 32-byte digest through update(byte[]), and
 * signatures use the getResultValue/parse form. After each sign or verify in pre-treat mode, SM3
 * is refilled with Z, so the same object can handle the next message under the same key.
 */
package com.quatetix.engine.sm;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.math.ec.ECPoint;
import com.quatetix.engine.x509.EngineSM2PrivateKey;
import com.quatetix.engine.x509.EngineSM2PublicKey;
import com.quatetix.engine.x509.EngineSM2Result;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;

public class EngineSM2Signature {
	protected final static int UNINITIALIZED = 0;
	protected final static int SIGN = 2;
	protected final static int VERIFY = 3;
	/**
	 * Starts as UNINITIALIZED. update, sign and verify throw SignatureException unless initSign
	 * set SIGN or initVerify set VERIFY.
	 */
	protected int state = UNINITIALIZED;
	public boolean withPreTreat = true;
	public EngineSM2PrivateKey engineSM2PrivateKey;
	public EngineSM2PublicKey engineSM2PublicKey;
	/**
	 * Feeds into Z. Setting it after init takes effect only at the next resetWithZ, which runs
	 * after each sign or verify.
	 */
	public byte[] userId = "1234567812345678".getBytes();
	public SM2 sm2;
	public SM3Digest sm3;
	public byte[] bytes;
	public ECPoint userKey;
	
	public EngineSM2Signature() {
		this(true);
	}

	public EngineSM2Signature(boolean withPreTreat) {
		this.withPreTreat = withPreTreat;
		this.sm2 = SM2.Instance();
		// sm3 stays null without pre-treat, and every use of sm3 below sits behind a withPreTreat
		// check.
		if (withPreTreat)
			sm3 = new SM3Digest();
	}
	
	public static EngineSM2Signature getInstance() {
        return new EngineSM2Signature();
    }
	
	public static EngineSM2Signature getInstance(boolean withPreTreat) {
        return new EngineSM2Signature(withPreTreat);
    }

	/**
	 * Empties SM3 and puts Z in first, ready for the message.
	 */
	private void resetWithZ() {
		sm3.reset();
		// Z depends on userKey, so this must run after initSign or initVerify has set the point.
		byte z[] = sm2.sm2GetZ(userId, userKey);
		sm3.update(z, 0, z.length);
	}

	public final void initSign(PrivateKey pk) throws InvalidKeyException {

		if (pk instanceof EngineSM2PrivateKey) {
			engineSM2PrivateKey = (EngineSM2PrivateKey) pk;
		} else {
			try {
				engineSM2PrivateKey = EngineSM2PrivateKey.getInstance(pk.getEncoded());
			} catch (IOException e) {
				throw new InvalidKeyException("Neither a public nor a private pk");
			}
		}
		// The public point is recomputed as d·G, so Z is correct even when the private key carries
		// no public key.
		userKey = sm2.ecc_point_g.multiply(engineSM2PrivateKey.getD()).normalize();
		if (withPreTreat) {
			resetWithZ();
		}
		// Clears the other key so the object holds only the key for its current role.
		engineSM2PublicKey = null;
		state = SIGN;
	}

	public final void initVerify(PublicKey pk) throws InvalidKeyException {

		if (pk instanceof EngineSM2PublicKey) {
			engineSM2PublicKey = (EngineSM2PublicKey) pk;
		} else {
			try {
				engineSM2PublicKey = EngineSM2PublicKey.getInstance(pk.getEncoded());
			} catch (IOException e) {
				throw new InvalidKeyException("Neither a public nor a private pk");
			}
		}
		userKey = sm2.ecc_curve.decodePoint(engineSM2PublicKey.getPublicKeyData());
		if (withPreTreat) {
			resetWithZ();
		}
		engineSM2PrivateKey = null;
		state = VERIFY;
	}

	public final void initVerify(Certificate certificate) throws java.security.InvalidKeyException {
		initVerify(certificate.getPublicKey());
	}

	/**
	 * Without pre-treat, the byte is ignored and the state is not checked.
	 */
	public final void update(byte b) throws SignatureException {
		if (withPreTreat) {
			if ((state == VERIFY) || (state == SIGN)) {
				sm3.update(b);
			} else
				throw new SignatureException("object not initialized for " + "signature or verification");
		}
	}

	/**
	 * Without pre-treat, the array is stored by reference as the digest. A later call replaces it
	 * rather than appending, and the state is not checked here.
	 */
	public final void update(byte[] buffer) throws SignatureException {
		if (withPreTreat)
			update(buffer, 0, buffer.length);
		else
			bytes = buffer;
	}

	/**
	 * Bounds are checked in both modes, but only pre-treat mode hashes the data.
	 */
	public final void update(byte[] buffer, int offset, int length) throws SignatureException {
		if ((state == VERIFY) || (state == SIGN)) {
			if (buffer == null) {
				throw new IllegalArgumentException("data is null");
			}
			if (offset < 0 || length < 0) {
				throw new IllegalArgumentException("off or len is less than 0");
			}
			if (buffer.length - offset < length) {
				throw new IllegalArgumentException("data too small for specified offset and length");
			}
			if (withPreTreat) {
				sm3.update(buffer, offset, length);
			}
		} else
			throw new SignatureException("object not initialized for " + "signature or verification");
	}

	public final byte[] sign() throws SignatureException {
		if (state == SIGN) {
			if (withPreTreat) {
				// 32 bytes is the SM3 output size.
				byte[] digest = new byte[32];
				sm3.doFinal(digest, 0);
				// doFinal leaves SM3 empty, so Z is added back before the next message.
				resetWithZ();
				SM2Result sm2Result = new SM2Result();
				sm2.sign(digest, engineSM2PrivateKey.getD(), sm2Result);
				EngineSM2Result engineSM2Result = new EngineSM2Result(sm2Result.r, sm2Result.s);
				try {
					return engineSM2Result.getEncoded();
				} catch (IOException e) {
					throw new SignatureException("object not initialized for " + "signing");
				}
			} else if ((bytes == null) || (!(bytes.length == 32))) {
				throw new SignatureException("object not initialized for " + "signing");
			} else {
				SM2Result sm2Result = new SM2Result();
				sm2.sign(bytes, engineSM2PrivateKey.getD(), sm2Result);
				EngineSM2Result engineSM2Result = new EngineSM2Result(sm2Result.r, sm2Result.s);
				return engineSM2Result.getResultValue();
			}
		} else
			throw new SignatureException("object not initialized for " + "signing");
	}

	public final boolean verify(byte[] signature) throws SignatureException {

		byte[] digest;
		EngineSM2Result engineSM2Result;
		if (state == VERIFY) {

			if (withPreTreat) {
				try {
					// A malformed signature throws here before doFinal, so the hashed message
					// stays in SM3.
					engineSM2Result = EngineSM2Result.getInstance(signature);
				} catch (IOException e) {
					throw new SignatureException("object not initialized for " + "verification");
				}
				digest = new byte[32];
				sm3.doFinal(digest, 0);
				resetWithZ();
			} else if ((bytes == null) || (!(bytes.length == 32))) {
				throw new SignatureException("object not initialized for " + "verification");
			} else {
				engineSM2Result = EngineSM2Result.parse(signature);
				digest = bytes;
			}
			// userKey is the decoded public point from initVerify.
			return sm2.verify(digest, userKey, engineSM2Result.r, engineSM2Result.s);

		} else {
			throw new SignatureException("object not initialized for " + "verification");
		}
	}
}
