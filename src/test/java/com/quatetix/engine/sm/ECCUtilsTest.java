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
        for (ECCUtils curve : new ECCUtils[]{ecc, ECCUtils.Instance(SM2.sm2_param)}) {
            Sm2KeyPair pair = curve.generateKeyPair();
            BigInteger d = curve.privateBytesToBigInteger(pair.getPrivateKey());
            ECPoint q = curve.publicBytesToBigInteger(pair.getPublicKey());

            assertTrue(curve.verify(pair.getPublicKey(), md, curve.sign(pair.getPrivateKey(), md)));
            SM2Result result = new SM2Result();
            curve.sign(md, d, result);
            assertTrue(curve.verify(md, q, result.r, result.s));

            assertArrayEquals(data, curve.decrypt(pair.getPrivateKey(), curve.encrypt(pair.getPublicKey(), data)));
            assertArrayEquals(data, curve.decrypt(d, curve.encrypt(q, data)));
        }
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
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, 1, 2}, ecc.privateBigIntegerToBytes(BigInteger.valueOf(0x0102)));
        assertArrayEquals(new byte[]{(byte) 0x80, 0, 0, 0, 0, 0, 0, 1},
                ecc.privateBigIntegerToBytes(new BigInteger("8000000000000001", 16)));
    }
}
