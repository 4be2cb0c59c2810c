package com.quatetix.engine.x509;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import com.quatetix.engine.sm.SM2;

/**
 * The private key created by generateKeyPair carries the public key, so its getEncoded() gives
 * PKCS#8.
 */
public class EngineSM2KeyPair {
    private EngineSM2PublicKey engineSM2PublicKey;
    private EngineSM2PrivateKey engineSM2PrivateKey;

    public EngineSM2KeyPair(EngineSM2PublicKey engineSM2PublicKey, EngineSM2PrivateKey engineSM2PrivateKey) {
        this.engineSM2PublicKey = engineSM2PublicKey;
        this.engineSM2PrivateKey = engineSM2PrivateKey;
    }

    public EngineSM2PublicKey getEngineSM2PublicKey() {
        return engineSM2PublicKey;
    }

    public EngineSM2PrivateKey getEngineSM2PrivateKey() {
        return engineSM2PrivateKey;
    }

    public static EngineSM2KeyPair generateKeyPair() {
        SM2 sm2 = SM2.Instance();
        AsymmetricCipherKeyPair ecc_key_pair = sm2.ecc_key_pair_generator.generateKeyPair();
        ECPrivateKeyParameters ecc_priv = (ECPrivateKeyParameters) ecc_key_pair.getPrivate();
        ECPublicKeyParameters ecc_pub = (ECPublicKeyParameters) ecc_key_pair.getPublic();

        // The public key takes the x and y of Q as produced by the shared SM2 generator. The
        // private key gets d and that public key.
        EngineSM2PublicKey engineSM2PublicKey = new EngineSM2PublicKey(
                ecc_pub.getQ().getXCoord().toBigInteger(),
                ecc_pub.getQ().getYCoord().toBigInteger());
        return new EngineSM2KeyPair(engineSM2PublicKey,
                new EngineSM2PrivateKey(ecc_priv.getD(), engineSM2PublicKey));
    }
}
