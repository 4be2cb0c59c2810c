/*
 * Gives a cipher-style wrapper around SM2.Instance(): init stores the mode and a public or private
 * key, update stores the input, and doFinal runs the operation for that mode on the stored input.
 * doFinal before any init sees state -1 and throws BadPaddingException. Variants without a flag
 * treat the data as wrapped in EngineSM2CipherStructure.
 */
package com.quatetix.engine.sm;

import com.quatetix.engine.x509.EngineSM2CipherStructure;
import com.quatetix.engine.x509.EngineSM2PrivateKey;
import com.quatetix.engine.x509.EngineSM2PublicKey;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.cert.Certificate;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public class EngineSM2Cipher {

    /**
     * Holds -1 until init, then the mode passed to init, even when init goes on to throw for an
     * unsupported mode.
     */
    private int state;
    byte[] data;
    EngineSM2PrivateKey sk;
    EngineSM2PublicKey pk;

    public static final int ENCRYPT_MODE = 1;
    public static final int DECRYPT_MODE = 2;

    public EngineSM2Cipher() {
        state = -1;
    }

    public static EngineSM2Cipher getInstance() {
        return new EngineSM2Cipher();
    }

    /**
     * Modes are compared with javax.crypto.Cipher's ENCRYPT_MODE and DECRYPT_MODE, which are 1 and
     * 2, matching this class's constants. A key of another type is rebuilt from its encoded bytes,
     * and any IOException becomes InvalidKeyException. Only the key for the chosen mode is set, so
     * the other keeps any earlier value.
     */
    public final void init(int mode, Key key) throws InvalidKeyException {
        state = mode;

        try {
            if (javax.crypto.Cipher.ENCRYPT_MODE == mode) {
                if (key instanceof EngineSM2PublicKey) {
                    pk = (EngineSM2PublicKey) key;
                } else {
                    pk = EngineSM2PublicKey.getInstance(key.getEncoded());
                }
            } else if (javax.crypto.Cipher.DECRYPT_MODE == mode) {
                if (key instanceof EngineSM2PrivateKey) {
                    sk = (EngineSM2PrivateKey) key;
                } else {
                    sk = EngineSM2PrivateKey.getInstance(key.getEncoded());
                }
            } else {
                throw new InvalidKeyException("Invalid state:" + mode);
            }
        } catch(IOException e) {
            throw new InvalidKeyException(e);
        }
    }

    public final void init(Certificate certificate) throws InvalidKeyException {
        init(javax.crypto.Cipher.ENCRYPT_MODE, certificate.getPublicKey());
    }

    /**
     * Keeps a reference to input rather than a copy, so changes to that array before doFinal
     * change what is processed; the offset form copies.
     */
    public final void update(byte[] input) {
        data = input;
    }

    public final void update(byte[] input, int inputOffset, int inputLen) {
        data = new byte[inputLen];
        System.arraycopy(input, inputOffset, data, 0, inputLen);
    }

    public final byte[] doFinal(byte[] buffer, int offset, int len) throws IllegalBlockSizeException, BadPaddingException {
        update(buffer, offset, len);
        return doFinal(true);
    }

    public final byte[] doFinal(byte[] input, boolean hasCipherStructure) throws IllegalBlockSizeException, BadPaddingException {
        update(input);
        return doFinal(hasCipherStructure);
    }

    public final byte[] doFinal() throws IllegalBlockSizeException, BadPaddingException {
        return doFinal(true);
    }

    public final byte[] doFinal(byte[] input) throws IllegalBlockSizeException, BadPaddingException {
        return doFinal(input, true);
    }

    public final byte[] doFinal(boolean hasCipherStructure) throws IllegalBlockSizeException, BadPaddingException {
        byte[] res;

        if (state == ENCRYPT_MODE) {
            if (null == pk) {
                throw new IllegalBlockSizeException("pk null");
            }

            res = SM2.Instance().encrypt(pk.getPublicKeyData(), data);

            // With hasCipherStructure, the raw SM2 output is re-encoded through
            // EngineSM2CipherStructure. Decryption unwraps it first, so both sides must use the
            // same flag.
            if (hasCipherStructure) {
                try {
                    res = EngineSM2CipherStructure.parse(res).getEncoded();
                } catch (IOException e) {
                    throw new IllegalBlockSizeException(e.getMessage());
                }
            }
        } else if (state == DECRYPT_MODE) {
            if (null == sk) {
                throw new IllegalBlockSizeException("sk null");
            }

            if (hasCipherStructure) {
                try {
                    // The unwrapped bytes replace data, so a second doFinal without a new update
                    // starts from the already unwrapped value.
                    data = EngineSM2CipherStructure.getInstance(data).getCipherStructureValue();
                } catch (IOException e) {
                    throw new IllegalBlockSizeException(e.getMessage());
                }
            }

            res = SM2.Instance().decrypt(sk.getEncoded(true), data);
        } else {
            throw new BadPaddingException("Illegal state:" + state);
        }

        return res;
    }
}
