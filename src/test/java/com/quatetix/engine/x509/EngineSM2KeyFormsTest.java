/*
 * Checks the serialised forms of SM2 keys and values. A generated public key must be d*G on
 * BouncyCastle's sm2p256v1 curve. Public keys must read back from X.509, prefixed, bare and ASN.1
 * structure forms, and private keys from PKCS#8, the key-type-2 structure and raw bytes. Wrong
 * lengths must throw, a private key lacking its public key must encode to null, and SM2Result must
 * pad short input and need both r and s.
 */
package com.quatetix.engine.x509;

import com.quatetix.engine.sm.SM2Result;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.math.ec.ECPoint;
import org.junit.Test;

import java.math.BigInteger;
import java.util.Random;

import static org.junit.Assert.*;

public class EngineSM2KeyFormsTest {
    private final EngineSM2KeyPair keyPair = EngineSM2KeyPair.generateKeyPair();
    private final EngineSM2PublicKey pk = keyPair.getEngineSM2PublicKey();
    private final BigInteger d = keyPair.getEngineSM2PrivateKey().getD();

    private static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        // Seeding with the length gives the same bytes on every run.
        new Random(length).nextBytes(bytes);
        return bytes;
    }

    private void assertSamePoint(EngineSM2PublicKey read) {
        assertEquals(pk.x, read.x);
        assertEquals(pk.y, read.y);
    }

    @Test
    public void generatesPointOnSm2Curve() {
        ECPoint q = GMNamedCurves.getByName("sm2p256v1").getG().multiply(d).normalize();
        assertEquals(q.getAffineXCoord().toBigInteger(), pk.x);
        assertEquals(q.getAffineYCoord().toBigInteger(), pk.y);
    }

    @Test
    public void publicKeyFormsReadBack() throws Exception {
        assertSamePoint(EngineSM2PublicKey.getInstance(pk.getEncoded()));
        assertSamePoint(EngineSM2PublicKey.parseEncode(pk.getPublicKeyData()));
        assertSamePoint(EngineSM2PublicKey.parse(pk.getPublicKeyValue()));
        assertArrayEquals(pk.getPublicKeyValue(), pk.getEncoded(true));
        byte[] structure = new EngineSM2PublicKeyStructure(pk.x, pk.y).getEncoded();
        assertSamePoint(new EngineSM2PublicKey(EngineSM2PublicKeyStructure.getInstance(ASN1Primitive.fromByteArray(structure))));
    }

    @Test
    public void privateKeyFormsReadBack() throws Exception {
        EngineSM2PrivateKey sk = keyPair.getEngineSM2PrivateKey();
        assertEquals("PKCS#8", sk.getFormat());
        EngineSM2PrivateKey read = EngineSM2PrivateKey.getInstance(sk.getEncoded());
        assertEquals(d, read.getD());
        assertSamePoint(read.getEngineSM2PublicKey());

        // With keyType set to 2, getEncoded produces the form the structure constructor reads, not
        // PKCS#8.
        sk.keyType = 2;
        read = new EngineSM2PrivateKey(new EngineSM2PrivateKeyStructure(ASN1Sequence.getInstance(sk.getEncoded())));
        assertEquals(d, read.getD());
        assertSamePoint(read.getEngineSM2PublicKey());

        assertEquals(d, EngineSM2PrivateKey.parse(sk.getEncoded(true)).getD());
    }

    @Test
    public void keyFormsRefuseWrongLengthsAndMissingPublicKey() {
        // 65 bytes are refused by parse and 64 by parseEncode, so the bare and prefixed forms
        // differ in length.
        assertThrows(IllegalArgumentException.class, () -> EngineSM2PublicKey.parse(new byte[65]));
        assertThrows(IllegalArgumentException.class, () -> EngineSM2PublicKey.parseEncode(new byte[64]));
        assertThrows(IllegalArgumentException.class, () -> EngineSM2PrivateKey.parse(new byte[31]));
        assertThrows(IllegalArgumentException.class, () -> EngineSM2PrivateKey.parse(new byte[33]));
        // Built from d alone, the key has no public point, and its encoding is null.
        assertNull(new EngineSM2PrivateKey(d).getEncoded());
    }

    @Test
    public void cipherStructureFormsReadBack() throws Exception {
        byte[] raw = randomBytes(100);
        EngineSM2CipherStructure structure = EngineSM2CipherStructure.parse(raw);
        assertArrayEquals(raw, structure.getCipherStructureValue());
        assertArrayEquals(raw, EngineSM2CipherStructure.getInstance(structure.getEncoded()).getCipherStructureValue());
    }

    @Test
    public void signatureValueFormsReadBack() throws Exception {
        byte[] raw = randomBytes(64);
        EngineSM2Result result = EngineSM2Result.parse(raw);
        assertArrayEquals(raw, result.getResultValue());
        assertArrayEquals(raw, EngineSM2Result.getInstance(result.getEncoded()).getResultValue());
        assertArrayEquals(raw, new SM2Result(raw).getValue());
    }

    @Test
    public void sm2ResultPadsShortInputAndNeedsBothHalves() {
        byte[] shortValue = new byte[40];
        shortValue[39] = 1;
        // Forty bytes give r the first 32 and s the last 8, with 1 in its final byte. That 1 comes
        // out as 2^192, so the short s is padded on the right as if 24 zero bytes followed it.
        assertEquals(BigInteger.ONE.shiftLeft(192), new SM2Result(shortValue).s);
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> new SM2Result(new byte[31]));

        SM2Result half = new SM2Result();
        half.r = BigInteger.ONE;
        // With s unset, getValue gives null rather than a half-filled value.
        assertNull(half.getValue());
    }
}
