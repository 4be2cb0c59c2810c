/*
 * Checks the RSA key classes against keys from the JDK generator. A public key read from X.509
 * must give a raw form that parses back to the same modulus and exponent. A private key read from
 * PKCS#8 must keep its private exponent, and a raw public key of the wrong length must throw
 * IOException.
 */
package com.quatetix.engine.x509;

import org.junit.Test;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;

import static org.junit.Assert.*;

public class EngineRSAKeyTest {
    private static KeyPair generate(int bits) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(bits);
        return generator.generateKeyPair();
    }

    @Test
    public void publicKeyReadsBackFromX509AndRawForm() throws Exception {
        // Both 2048 and 1024 bits give a 516-byte raw form, so its width does not follow the
        // modulus size.
        for (int bits : new int[]{2048, 1024}) {
            KeyPair pair = generate(bits);
            EngineRSAPublicKey pk = EngineRSAPublicKey.getInstance(pair.getPublic().getEncoded());
            byte[] raw = pk.getPublicKeyData();
            assertEquals(516, raw.length);
            EngineRSAPublicKey read = EngineRSAPublicKey.parse(raw);
            assertEquals(pk.getModulus(), read.getModulus());
            assertEquals(pk.getPublicExponent(), read.getPublicExponent());
        }
    }

    @Test
    public void privateKeyReadsFromPkcs8() throws Exception {
        KeyPair pair = generate(1024);
        EngineRSAPrivateKey sk = EngineRSAPrivateKey.getInstance(pair.getPrivate().getEncoded());
        assertEquals(((RSAPrivateKey) pair.getPrivate()).getPrivateExponent(), sk.getPrivateExponent());
    }

    @Test
    public void rawPublicKeyOfWrongLengthThrows() {
        // 515 bytes, one short of the fixed raw size.
        assertThrows(IOException.class, () -> EngineRSAPublicKey.parse(new byte[515]));
    }
}
