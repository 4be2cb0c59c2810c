/*
 * Checks EngineSM2Cipher against itself and against BouncyCastle's SM2Engine. A message longer
 * than one key-stream block must survive encryption and decryption, and raw output must decrypt
 * under SM2Engine in C1C3C2 mode. Unknown modes and use before init must throw, tampered
 * ciphertext must decrypt to null, and keys of a foreign class must work through their encodings.
 */
package com.quatetix.engine.sm;

import com.quatetix.engine.x509.EngineSM2KeyPair;
import com.quatetix.engine.x509.EngineSM2PrivateKey;
import com.quatetix.engine.x509.EngineSM2PublicKey;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.junit.Test;

import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.BadPaddingException;

import static org.junit.Assert.*;

public class EngineSM2CipherTest {
    // Longer than one 32-byte block of the key stream.
    private final byte[] message = "a message that runs over more than one block of the key stream".getBytes();
    private final EngineSM2KeyPair keyPair = EngineSM2KeyPair.generateKeyPair();
    private final EngineSM2PrivateKey sk = keyPair.getEngineSM2PrivateKey();
    private final EngineSM2PublicKey pk = keyPair.getEngineSM2PublicKey();

    private byte[] run(int mode, Key key, byte[] input) throws Exception {
        EngineSM2Cipher cipher = EngineSM2Cipher.getInstance();
        cipher.init(mode, key);
        return cipher.doFinal(input);
    }

    @Test
    public void encryptsAndDecrypts() throws Exception {
        byte[] encrypted = run(EngineSM2Cipher.ENCRYPT_MODE, pk, message);
        assertArrayEquals(message, run(EngineSM2Cipher.DECRYPT_MODE, sk, encrypted));

        EngineSM2Cipher cipher = EngineSM2Cipher.getInstance();
        cipher.init(TestKeys.certificate(pk));
        byte[] raw = cipher.doFinal(message, false);
        // The raw form is C1 as 64 bytes of x and y, C3 as a 32-byte SM3 digest, then C2 as long
        // as the message, with no point prefix.
        assertEquals(64 + 32 + message.length, raw.length);

        SM2Engine bc = new SM2Engine(SM2Engine.Mode.C1C3C2);
        bc.init(false, new ECPrivateKeyParameters(sk.getD(), TestKeys.SM2_DOMAIN));
        byte[] withPrefix = new byte[raw.length + 1];
        // 0x04 marks an uncompressed point, the encoding SM2Engine reads at the front of C1.
        withPrefix[0] = 0x04;
        System.arraycopy(raw, 0, withPrefix, 1, raw.length);
        assertArrayEquals(message, bc.processBlock(withPrefix, 0, withPrefix.length));
    }

    @Test
    public void refusesUnknownModeAndUseBeforeInit() {
        assertThrows(InvalidKeyException.class, () -> EngineSM2Cipher.getInstance().init(3, pk));
        assertThrows(BadPaddingException.class, () -> EngineSM2Cipher.getInstance().doFinal(message));
    }

    @Test
    public void changedCiphertextDecryptsToNull() throws Exception {
        byte[] encrypted = run(EngineSM2Cipher.ENCRYPT_MODE, pk, message);
        encrypted[encrypted.length - 1] ^= 1;
        assertNull(run(EngineSM2Cipher.DECRYPT_MODE, sk, encrypted));
    }

    @Test
    public void takesForeignKeysThroughTheirEncodings() throws Exception {
        byte[] encrypted = run(EngineSM2Cipher.ENCRYPT_MODE, new TestKeys.ForeignKey(pk.getEncoded()), message);
        // A private key built from d alone encodes to null, so it is rebuilt with pk to give
        // ForeignKey a complete encoding.
        Key foreignSk = new TestKeys.ForeignKey(new EngineSM2PrivateKey(sk.getD(), pk).getEncoded());
        assertArrayEquals(message, run(EngineSM2Cipher.DECRYPT_MODE, foreignSk, encrypted));
    }
}
