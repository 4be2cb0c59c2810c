/*
 * Carries a single SM2 encryption or decryption. Init_enc or Init_dec fixes the shared point (x2,
 * y2), Encrypt or Decrypt XOR chunks in place with a key stream of 32-byte SM3 blocks, and Dofinal
 * closes the C3 hash. The counter, block offset and C3 digest persist across calls and start fresh
 * only with a new instance, so calls go init, any number of chunks, then Dofinal.
 */
package com.quatetix.engine.sm;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECPoint;
import com.quatetix.engine.util.Util;

import java.math.BigInteger;

/**
 * SM2 public-key encryption (GB/T 32918.4). The bytes are XORed in place with the key stream
 * SM3(x2 || y2 || ct), and C3 = SM3(x2 || plaintext || y2).
 */
public class Cipher {
    private int ct = 1;
    private byte[] key = new byte[32];
    /**
     * Starts equal to key.length, so the very first byte processed forces block ct = 1 to be
     * derived.
     */
    private int keyOff = key.length;
    private byte[] x2;
    private byte[] y2;
    private SM3Digest sm3c3 = new SM3Digest();

    private void reset(ECPoint p2) {
        p2 = p2.normalize();
        x2 = Util.byteConvert32Bytes(p2.getXCoord().toBigInteger());
        y2 = Util.byteConvert32Bytes(p2.getYCoord().toBigInteger());
        sm3c3.update(x2, 0, x2.length);
    }

    private void xorKey(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            // Example: for 40 bytes, bytes 1 to 32 use block ct = 1, and bytes 33 to 40 use the
            // first 8 bytes of block ct = 2. keyOff stays at 8, so a later call resumes at byte 9
            // of that block.
            if (keyOff == key.length) {
                // 下一块密钥: SM3(x2 || y2 || ct)
                SM3Digest sm3keybase = new SM3Digest();
                sm3keybase.update(x2, 0, x2.length);
                sm3keybase.update(y2, 0, y2.length);
                sm3keybase.update((byte) (ct >> 24 & 0xFF));
                sm3keybase.update((byte) (ct >> 16 & 0xFF));
                sm3keybase.update((byte) (ct >> 8 & 0xFF));
                sm3keybase.update((byte) (ct & 0xFF));
                sm3keybase.doFinal(key, 0);
                keyOff = 0;
                ct++;
            }
            data[i] ^= key[keyOff++];
        }
    }

    /**
     * Draws k and C1 = k*G from the generator, and takes (x2, y2) = k times the user's point.
     */
    public ECPoint Init_enc(ECKeyPairGenerator keyPairGenerator, ECPoint userKey) {
        // The generated pair gives the ephemeral scalar k as its private part and C1 = k*G as its
        // public part; C1 is returned for the ciphertext.
        AsymmetricCipherKeyPair key = keyPairGenerator.generateKeyPair();
        ECPrivateKeyParameters ecpriv = (ECPrivateKeyParameters) key.getPrivate();
        ECPublicKeyParameters ecpub = (ECPublicKeyParameters) key.getPublic();
        reset(userKey.multiply(ecpriv.getD()));
        return ecpub.getQ();
    }

    public void Init_dec(BigInteger userD, ECPoint c1) {
        // c1 is k*G and the user's point is userD*G, so c1*userD equals the k*userKey taken in
        // Init_enc, and both sides reach the same x2 and y2.
        reset(c1.multiply(userD));
    }

    public void Encrypt(byte[] data) {
        sm3c3.update(data, 0, data.length);
        xorKey(data);
    }

    public void Decrypt(byte[] data) {
        // The XOR comes first here so that C3 hashes the recovered plaintext, matching what
        // Encrypt hashed.
        xorKey(data);
        sm3c3.update(data, 0, data.length);
    }

    public void Dofinal(byte[] c3) {
        sm3c3.update(y2, 0, y2.length);
        sm3c3.doFinal(c3, 0);
    }
}
