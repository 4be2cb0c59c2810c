/*
 * Represents an SM2 public key by the affine coordinates x and y of its curve point and converts
 * it among three encodings: DER SubjectPublicKeyInfo, the 65-byte uncompressed point 0x04||X||Y
 * and the bare 64-byte X||Y. Parsing paths cut out the 32-byte halves and turn each into a
 * BigInteger through Util, while output paths turn x and y back into 32-byte blocks.
 * EngineSM2PublicKeyStructure handles the point layout for the SubjectPublicKeyInfo forms. Every
 * getter and encoder reads the public x and y fields directly, so each reflects changes made
 * through the setters.
 */
package com.quatetix.engine.x509;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import com.quatetix.engine.util.Util;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;

public class EngineSM2PublicKey implements PublicKey
{
    /**
     * SM2 and ecPublicKey hold the same identifier value; getEncoded puts SM2 as the algorithm
     * parameter next to the X9 id_ecPublicKey identifier.
     */
    public static final DERObjectIdentifier SM2 =  new DERObjectIdentifier("1.2.156.10197.1.301");
    public static final DERObjectIdentifier SM2_WITH_SM3 =  new DERObjectIdentifier("1.2.156.10197.1.501");
    public static final DERObjectIdentifier ecPublicKey =  new DERObjectIdentifier("1.2.156.10197.1.301");

    /**
     * Size of the bare X||Y pair, 32 bytes per coordinate; the uncompressed point adds one prefix
     * byte, for 65.
     */
    public static final int SM2_PUBLICS_KEY_SIZE = 64;

    public BigInteger x;
    public BigInteger y;

    public EngineSM2PublicKey(BigInteger x,BigInteger y){
        this.x=x;
        this.y=y;
    }
    /**
     * Creates a new instance from a given <code>EngineSM2PublicKeyStructure</code>
     *
     * @param  SM2publicKeyStructure containing the public key
     */

    public EngineSM2PublicKey(
            EngineSM2PublicKeyStructure SM2publicKeyStructure)
    {
        this.x = SM2publicKeyStructure.getXCoord();
        this.y = SM2publicKeyStructure.getYCoord();
    }

    /**
     * Creates a new instance from a DER-encoded <code>SubjectPublicKeyInfo</code>
     *
     * @param  bytesPublicKey encoded subject public key info
     */

    public EngineSM2PublicKey(
            byte[] bytesPublicKey) throws IOException
    {
        // Reads one ASN.1 object from the bytes; the structure then skips the bit string's first
        // byte and takes X from bytes 1 to 32 and Y from bytes 33 to 64.
        SubjectPublicKeyInfo subjectPublicKeyInfo = SubjectPublicKeyInfo.getInstance(new ASN1InputStream(bytesPublicKey).readObject());
        EngineSM2PublicKeyStructure SM2publicKeyStructure =new EngineSM2PublicKeyStructure(subjectPublicKeyInfo.getPublicKeyData());
        this.x = SM2publicKeyStructure.getXCoord();
        this.y = SM2publicKeyStructure.getYCoord();
    }

    public EngineSM2PublicKey(ECPublicKeySpec engineECPublicKey){
        // Only the point W is used; the curve parameters in the spec are not kept.
        this.x=engineECPublicKey.getW().getAffineX();
        this.y=engineECPublicKey.getW().getAffineY();
    }

    public EngineSM2PublicKey(
            SubjectPublicKeyInfo info)
    {
        try {
            EngineSM2PublicKeyStructure pubKey = new EngineSM2PublicKeyStructure(info.getPublicKeyData());
            this.x = pubKey.getQ().getAffineX();
            this.y = pubKey.getQ().getAffineY();

        }catch (Exception e){
            // Any failure while reading the bit string, such as a point shorter than 65 bytes,
            // surfaces as this exception with the cause dropped.
            throw new IllegalArgumentException("invalid info structure in SM2 public key");
        }
    }
    /**
     * Creates a new instance from a given <code>EngineSM2PublicKeyStructure</code>
     *
     * @param  publicKey structure containing the public key
     */
    public static EngineSM2PublicKey getInstance(EngineSM2PublicKeyStructure publicKey) throws IOException {
        return new EngineSM2PublicKey(publicKey);
    }
    public static EngineSM2PublicKey getInstance(PublicKey key) throws IOException {
        // Round-trips through the key's encoding, so that encoding must be a SubjectPublicKeyInfo
        // the byte-array constructor can read.
        return getInstance(key.getEncoded());
    }
    public static EngineSM2PublicKey getInstance(byte[] bytesPublicKey) throws IOException
    {
        return new EngineSM2PublicKey(bytesPublicKey);
    }
    /**
     * Parses an uncompressed point encoding: 0x04 || X (32 bytes) || Y (32 bytes).
     *
     * @param  bytesPublicKeyData 65-byte encoded point
     */
    public static EngineSM2PublicKey parseEncode(byte[] bytesPublicKeyData){
        // Only the length is checked; byte 0 is skipped without testing it for 0x04, X comes from
        // bytes 1 to 32 and Y from bytes 33 to 64.
        if (bytesPublicKeyData.length!=SM2_PUBLICS_KEY_SIZE+1){
            throw new IllegalArgumentException("bytes lenth is not suit 65 bytes:"+bytesPublicKeyData.length);
        }
        byte[] xa=new byte[32];
        byte[] ya=new byte[32];
        System.arraycopy(bytesPublicKeyData,1,xa,0,32);
        System.arraycopy(bytesPublicKeyData,33,ya,0,32);
        return getInstance(Util.byteConvertInteger(xa),
                Util.byteConvertInteger(ya));
    }
    public static EngineSM2PublicKey parse(byte[] bytesPublicKeyValue){
        if (bytesPublicKeyValue.length!=SM2_PUBLICS_KEY_SIZE){
            throw new IllegalArgumentException("bytes lenth is not suit 64 bytes:"+bytesPublicKeyValue.length);
        }
        byte[] xa=new byte[32];
        byte[] ya=new byte[32];
        System.arraycopy(bytesPublicKeyValue,0,xa,0,32);
        System.arraycopy(bytesPublicKeyValue,32,ya,0,32);
        return getInstance(Util.byteConvertInteger(xa),
                Util.byteConvertInteger(ya));
    }
    /**
     * Creates a new instance from the affine coordinates of the public key point.
     *
     * @param  xPublicKey XValue containing the public key
     * @param  yPublicKey YValue containing the public key
     */
    public static EngineSM2PublicKey getInstance(BigInteger xPublicKey,BigInteger yPublicKey)
    {
        return new EngineSM2PublicKey(xPublicKey,yPublicKey);
    }

    public byte[] getPublicKeyData(){
        byte[] bytes=new byte[SM2_PUBLICS_KEY_SIZE+1];
        bytes[0]=0x04;

        byte[] xa=Util.byteConvert32Bytes(x);
        byte[] ya=Util.byteConvert32Bytes(y);
        // Each coordinate is right-aligned in its 32-byte slot: a 31-byte X starts at index 2 and
        // leaves index 1 zero, while a 32-byte X starts at index 1.
        System.arraycopy(xa,0,bytes,1+32-xa.length,xa.length);
        System.arraycopy(ya,0,bytes,1+32+32-ya.length,ya.length);
        return bytes;
    }

    public byte[] getPublicKeyValue(){
        byte[] bytes=new byte[SM2_PUBLICS_KEY_SIZE];

        byte[] xa=Util.byteConvert32Bytes(x);
        byte[] ya=Util.byteConvert32Bytes(y);
        // Copies exactly 32 bytes from each array, so this depends on byteConvert32Bytes giving at
        // least 32 bytes.
        System.arraycopy(xa,0,bytes,0,32);
        System.arraycopy(ya,0,bytes,32,32);
        return bytes;
    }

    public String getAlgorithm() {
        return "SM2";
    }

    public String getFormat() {
        return "X.509";
    }

    public String toString()
    {
        return "SM2 public key, " + x.bitLength() + "\n"
                + "  x exponent: " + x + "\n"
                + "  y exponent: " + y;
    }
    public byte[] getEncoded(boolean flag){
        // true gives the bare 64-byte X||Y, the same layout as getPublicKeyValue; false gives the
        // DER SubjectPublicKeyInfo.
        if(flag){
            byte[] tmp=new byte[SM2_PUBLICS_KEY_SIZE];
            System.arraycopy(Util.byteConvert32Bytes(x),0,tmp,0,32);
            System.arraycopy(Util.byteConvert32Bytes(y),0,tmp,32,32);
            return tmp;
        }
        else{
            return getEncoded();
        }
    }

    public byte[] getEncoded()
    {
        try {
            final ECPoint w = new ECPoint(x, y);
            // The subject key bits are the 65-byte point 0x04||X||Y, which the structure builds
            // from w.
            SubjectPublicKeyInfo info =
                    new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,SM2),new EngineSM2PublicKeyStructure(w).getPublicKey()
                    );
            return info.getEncoded();
        }catch (IOException exception){
            // An encoding failure returns null rather than throwing, so callers must handle null.
            return null;
        }
    }

    public BigInteger getXCoord() {
        return x;
    }
    public void setX(byte[] x) {
        setX(Util.byteConvertInteger(x));
    }
    public void setX(BigInteger x) {
        this.x = x;
    }
    public BigInteger getYCoord() {
        return y;
    }
    public void setY(byte[] y) {
        setY(Util.byteConvertInteger(y));
    }
    public void setY(BigInteger y) {
        this.y = y;
    }
}
