/*
 * Runs one SM2 round trip on the command-line words. The words are joined with spaces into UTF-8
 * bytes, signed with a fresh pair's private key and checked with its public key. The bytes are
 * then encrypted to the public key and decrypted with the private key, printing the verify result
 * and the recovered text.
 */
import com.quatetix.engine.sm.EngineSM2Cipher;
import com.quatetix.engine.sm.EngineSM2Signature;
import com.quatetix.engine.x509.EngineSM2KeyPair;
import com.quatetix.engine.x509.EngineSM2PublicKey;

import java.nio.charset.StandardCharsets;

/**
 * Makes an SM2 key pair, signs and verifies the message given in the arguments, then encrypts
 * and decrypts it.
 */
public class SignAndEncrypt {
    public static void main(String[] args) throws Exception {
        // With no arguments the join gives an empty string, so the message is zero bytes.
        byte[] message = String.join(" ", args).getBytes(StandardCharsets.UTF_8);

        EngineSM2KeyPair keyPair = EngineSM2KeyPair.generateKeyPair();
        EngineSM2PublicKey publicKey = keyPair.getEngineSM2PublicKey();

        EngineSM2Signature signer = EngineSM2Signature.getInstance();
        signer.initSign(keyPair.getEngineSM2PrivateKey());
        signer.update(message);
        byte[] signature = signer.sign();

        EngineSM2Signature verifier = EngineSM2Signature.getInstance();
        verifier.initVerify(publicKey);
        verifier.update(message);
        System.out.println("signature verified: " + verifier.verify(signature));

        EngineSM2Cipher cipher = EngineSM2Cipher.getInstance();
        cipher.init(EngineSM2Cipher.ENCRYPT_MODE, publicKey);
        byte[] encrypted = cipher.doFinal(message);
        cipher = EngineSM2Cipher.getInstance();
        // Decryption needs the private key of the same pair, since the ciphertext was made for
        // publicKey.
        cipher.init(EngineSM2Cipher.DECRYPT_MODE, keyPair.getEngineSM2PrivateKey());
        System.out.println("decrypted: " + new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8));
    }
}
