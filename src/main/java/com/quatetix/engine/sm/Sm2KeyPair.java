package com.quatetix.engine.sm;

/**
 * Raw key bytes made by ECCUtils.generateKeyPair: the private scalar and the public X||Y.
 */
public class Sm2KeyPair {
    private byte[] privateKey;
    private byte[] publicKey;

    public Sm2KeyPair(byte[] privateKey, byte[] publicKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    public byte[] getPrivateKey() {
        return privateKey;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }
}
