/*
 * Supplies BouncyCastle's sm2p256v1 curve and domain, a key class outside the library that exposes
 * only an SM2 DER encoding, and a minimal Certificate that only returns a given public key.
 */
package com.quatetix.engine.sm;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;

/**
 * A key of a class foreign to the library, known only by its encoding, a certificate that
 * carries a public key, and BouncyCastle's own SM2 curve to check against.
 */
class TestKeys {
    static final X9ECParameters SM2P256V1 = GMNamedCurves.getByName("sm2p256v1");
    static final ECDomainParameters SM2_DOMAIN =
            new ECDomainParameters(SM2P256V1.getCurve(), SM2P256V1.getG(), SM2P256V1.getN());

    /**
     * Implements both key interfaces, so one wrapper stands for a public or a private key, decided
     * only by its bytes.
     */
    static class ForeignKey implements PublicKey, PrivateKey {
        final byte[] encoded;

        ForeignKey(byte[] encoded) {
            this.encoded = encoded;
        }

        public String getAlgorithm() {
            return "SM2";
        }

        public String getFormat() {
            return "DER";
        }

        public byte[] getEncoded() {
            return encoded;
        }
    }

    static Certificate certificate(final PublicKey key) {
        // getEncoded is null and both verify methods accept anything, so this serves only code
        // that reads the public key.
        return new Certificate("X.509") {
            public PublicKey getPublicKey() {
                return key;
            }

            public byte[] getEncoded() {
                return null;
            }

            public void verify(PublicKey k) {
            }

            public void verify(PublicKey k, String sigProvider) {
            }

            public String toString() {
                return "certificate";
            }
        };
    }
}
