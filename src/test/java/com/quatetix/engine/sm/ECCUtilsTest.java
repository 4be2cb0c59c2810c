/*
 * Exercises ECCUtils on its default instance and on one built from ecc_param. Signing, verifying,
 * encrypting and decrypting must round-trip in both byte form and BigInteger/ECPoint form.
 * Verification and decryption must reject altered or wrongly sized input, sign must refuse r = 0
 * and r + k = n, and private keys must encode to 32 bytes.
 */
package com.quatetix.engine.sm;

import org.bouncycastle.math.ec.ECPoint;
import org.junit.Test;

import java.math.BigInteger;

import static org.junit.Assert.*;

public class ECCUtilsTest {
    private final ECCUtils ecc = ECCUtils.Instance();
    private final Sm2KeyPair keyPair = ecc.generateKeyPair();
    private final byte[] md = new byte[32];
    private final byte[] data = "data to encrypt".getBytes();

    @Test
    public void signsVerifiesEncryptsAndDecryptsOnDefaultAndGivenCurve() {
        md[0] = 7;
        ECCUtils curve = ECCUtils.Instance(ECCUtils.ecc_param);
        Sm2KeyPair pair = curve.generateKeyPair();
        BigInteger d = curve.privateBytesToBigInteger(pair.getPrivateKey());
        ECPoint q = curve.publicBytesToBigInteger(pair.getPublicKey());

        assertTrue(ecc.verify(pair.getPublicKey(), md, ecc.sign(pair.getPrivateKey(), md)));
        SM2Result result = new SM2Result();
        curve.sign(md, d, result);
        assertTrue(curve.verify(md, q, result.r, result.s));
        SM2Result fresh = new SM2Result();
        // The five-argument verify writes its computed R into the result, and for a valid
        // signature R equals the signature's r.
        curve.verify(md, q, result.r, result.s, fresh);
        assertEquals(result.r, fresh.R);

        assertArrayEquals(data, ecc.decrypt(pair.getPrivateKey(), ecc.encrypt(pair.getPublicKey(), data)));
        assertArrayEquals(data, curve.decrypt(d, curve.encrypt(q, data)));
    }

    @Test
    public void verifyRefusesChangedOrMalformedInput() {
        byte[] pk = keyPair.getPublicKey();
        byte[] sign = ecc.sign(keyPair.getPrivateKey(), md);

        byte[] otherMd = md.clone();
        otherMd[5] = 1;
        assertFalse(ecc.verify(pk, otherMd, sign));
        byte[] otherSign = sign.clone();
        otherSign[3] ^= 1;
        assertFalse(ecc.verify(pk, md, otherSign));
        // A public key one byte short and a signature one byte long must give false rather than
        // throw.
        assertFalse(ecc.verify(new byte[pk.length - 1], md, sign));
        assertFalse(ecc.verify(pk, md, new byte[sign.length + 1]));
    }

    @Test
    public void encryptAndDecryptRefuseBadInput() {
        assertNull(ecc.encrypt(new byte[3], data));
        byte[] encrypted = ecc.encrypt(keyPair.getPublicKey(), data);
        encrypted[encrypted.length - 1] ^= 1;
        assertNull(ecc.decrypt(keyPair.getPrivateKey(), encrypted));
    }

    @Test
    public void signRejectsZeroRAndRPlusKEqualToN() {
        byte[] one = {1};
        BigInteger d = BigInteger.TEN;
        assertNull(ecc.sign(one, d, BigInteger.TEN, ecc.ecc_n.subtract(BigInteger.ONE)));
        assertNull(ecc.sign(one, d, ecc.ecc_n.subtract(BigInteger.ONE), BigInteger.ZERO));
        assertNotNull(ecc.sign(one, d, BigInteger.valueOf(11), BigInteger.ZERO));
    }

    @Test
    public void privateBytesHaveTheWidthOfN() {
        byte[] padded = new byte[32];
        padded[30] = 1;
        padded[31] = 2;
        // 0x0102 needs two bytes, so it is left-padded to 32 with 01 and 02 in the last two
        // places.
        assertArrayEquals(padded, ecc.privateBigIntegerToBytes(BigInteger.valueOf(0x0102)));
        byte[] topBitSet = new byte[32];
        topBitSet[0] = (byte) 0x80;
        topBitSet[31] = 1;
        // 2^255 + 1 has its top bit set, so toByteArray would add a sign byte; the result must
        // still be 32 bytes, starting with 0x80.
        assertArrayEquals(topBitSet, ecc.privateBigIntegerToBytes(BigInteger.ONE.shiftLeft(255).add(BigInteger.ONE)));
    }
}
