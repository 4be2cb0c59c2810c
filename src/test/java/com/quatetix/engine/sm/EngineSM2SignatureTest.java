/*
 * Checks EngineSM2Signature in its default mode, which hashes the message with the signer's Z
 * value. It also checks getInstance(false), which takes a 32-byte digest and gives a 64-byte
 * signature. Signatures must verify directly or through a certificate, twice on one verifier,
 * after a signer is reused, and under BouncyCastle's SM2Signer. They must fail for another
 * message, key or user ID, and calls out of state order must throw SignatureException.
 */
package com.quatetix.engine.sm;

import com.quatetix.engine.x509.EngineSM2KeyPair;
import com.quatetix.engine.x509.EngineSM2PrivateKey;
import com.quatetix.engine.x509.EngineSM2PublicKey;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.junit.Test;

import java.security.SignatureException;

import static org.junit.Assert.*;

public class EngineSM2SignatureTest {
    private final byte[] message = "message to sign".getBytes();
    private final EngineSM2KeyPair keyPair = EngineSM2KeyPair.generateKeyPair();
    private final EngineSM2PrivateKey sk = keyPair.getEngineSM2PrivateKey();
    private final EngineSM2PublicKey pk = keyPair.getEngineSM2PublicKey();

    private byte[] sign(byte[] data) throws Exception {
        EngineSM2Signature signer = EngineSM2Signature.getInstance();
        signer.initSign(sk);
        signer.update(data);
        return signer.sign();
    }

    /**
     * Reuses the verifier it is given, so calling it twice in a row depends on verify leaving no
     * data behind.
     */
    private boolean verify(EngineSM2Signature verifier, byte[] data, byte[] signature) throws Exception {
        verifier.update(data);
        return verifier.verify(signature);
    }

    @Test
    public void signsAndVerifiesWithZ() throws Exception {
        byte[] signature = sign(message);

        EngineSM2Signature verifier = EngineSM2Signature.getInstance();
        verifier.initVerify(pk);
        assertTrue(verify(verifier, message, signature));
        verifier = EngineSM2Signature.getInstance();
        verifier.initVerify(TestKeys.certificate(pk));
        assertTrue(verify(verifier, message, signature));
        // A second check on the same instance passes only if the first verify left no message
        // bytes queued.
        assertTrue(verify(verifier, message, signature));

        EngineSM2Signature signer = EngineSM2Signature.getInstance();
        signer.initSign(sk);
        signer.update(message);
        // The first signature is dropped; signing again after a new update shows that sign also
        // readies the signer for the next message.
        signer.sign();
        signer.update(message);
        verifier = EngineSM2Signature.getInstance();
        verifier.initVerify(pk);
        assertTrue(verify(verifier, message, signer.sign()));

        // SM2Signer given no ID uses its default user ID, so a match shows the default userId here
        // gives the same Z.
        SM2Signer bc = new SM2Signer();
        // decodePoint needs the prefixed point encoding, which getPublicKeyData supplies.
        bc.init(false, new ECPublicKeyParameters(TestKeys.SM2P256V1.getCurve().decodePoint(pk.getPublicKeyData()), TestKeys.SM2_DOMAIN));
        bc.update(message, 0, message.length);
        assertTrue(bc.verifySignature(signature));
    }

    @Test
    public void signsAndVerifiesReadyDigest() throws Exception {
        byte[] digest = new byte[32];
        digest[0] = 0x5A;
        // With false, no Z hashing is done and the 32 bytes given to update serve as the digest.
        EngineSM2Signature signer = EngineSM2Signature.getInstance(false);
        signer.initSign(sk);
        signer.update(digest);
        byte[] signature = signer.sign();
        assertEquals(64, signature.length);

        EngineSM2Signature verifier = EngineSM2Signature.getInstance(false);
        verifier.initVerify(pk);
        assertTrue(verify(verifier, digest, signature));
        digest[31] = 1;
        assertFalse(verify(verifier, digest, signature));
    }

    @Test
    public void refusesUseOutsideItsState() throws Exception {
        EngineSM2Signature fresh = EngineSM2Signature.getInstance();
        assertThrows(SignatureException.class, () -> fresh.update(message));
        assertThrows(SignatureException.class, fresh::sign);
        assertThrows(SignatureException.class, () -> fresh.verify(new byte[8]));

        EngineSM2Signature verifier = EngineSM2Signature.getInstance();
        verifier.initVerify(pk);
        assertThrows(SignatureException.class, verifier::sign);

        EngineSM2Signature raw = EngineSM2Signature.getInstance(false);
        raw.initSign(sk);
        // Thirty-one bytes are one short of a digest, so sign must refuse them.
        raw.update(new byte[31]);
        assertThrows(SignatureException.class, raw::sign);
    }

    @Test
    public void rejectsOtherMessageKeyAndUserId() throws Exception {
        byte[] signature = sign(message);

        EngineSM2Signature verifier = EngineSM2Signature.getInstance();
        verifier.initVerify(pk);
        assertFalse(verify(verifier, "another message".getBytes(), signature));

        verifier = EngineSM2Signature.getInstance();
        verifier.initVerify(EngineSM2KeyPair.generateKeyPair().getEngineSM2PublicKey());
        assertFalse(verify(verifier, message, signature));

        verifier = EngineSM2Signature.getInstance();
        // The signer kept the default user ID, so a verifier with another ID computes a different
        // Z and must reject the signature.
        verifier.userId = "another user".getBytes();
        verifier.initVerify(pk);
        assertFalse(verify(verifier, message, signature));
    }

    @Test
    public void takesForeignKeysThroughTheirEncodings() throws Exception {
        EngineSM2Signature signer = EngineSM2Signature.getInstance();
        signer.initSign(new TestKeys.ForeignKey(new EngineSM2PrivateKey(sk.getD(), pk).getEncoded()));
        signer.update(message);
        byte[] signature = signer.sign();

        EngineSM2Signature verifier = EngineSM2Signature.getInstance();
        verifier.initVerify(new TestKeys.ForeignKey(pk.getEncoded()));
        assertTrue(verify(verifier, message, signature));
    }
}
