package com.quatetix.engine.x509;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import com.quatetix.engine.util.Util;

import java.math.BigInteger;
import java.security.spec.ECPoint;
import java.util.Enumeration;

/**
 * Holds the public point as x and y. Its ASN.1 form is a SEQUENCE holding one 64-byte OCTET STRING
 * X||Y with no prefix, while getPublicKey gives 0x04||X||Y.
 */
public class EngineSM2PublicKeyStructure extends ASN1Object {
    private BigInteger x;
    private BigInteger y;

    /**
     * Creates a new instance from the affine coordinates of the public key point.
     *
     * @param  xPublickey X coordinate of the public key
     * @param  yPublickey Y coordinate of the public key
     */
    public EngineSM2PublicKeyStructure(
            BigInteger xPublickey,BigInteger yPublickey)
    {
        this.x = xPublickey;
        this.y = yPublickey;
    }

    public static EngineSM2PublicKeyStructure getInstance(
            ASN1TaggedObject obj,
            boolean explicit)
    {
        return getInstance(ASN1Sequence.getInstance(obj, explicit));
    }
    public static EngineSM2PublicKeyStructure getInstance(Object obj){
        // An existing instance is returned as-is. Anything other than this type or a sequence is
        // rejected, and null fails on getClass with a NullPointerException.
        if (obj instanceof EngineSM2PublicKeyStructure)
        {
            return (EngineSM2PublicKeyStructure)obj;
        }
        else if(obj instanceof ASN1Sequence){
            return new EngineSM2PublicKeyStructure((ASN1Sequence)obj);
        }
        throw new IllegalArgumentException(
                "unknown object in factory: " + obj.getClass().getName());
    }



    public EngineSM2PublicKeyStructure(ECPoint Q)
    {
        x=Q.getAffineX();
        y=Q.getAffineY();
    }
    public EngineSM2PublicKeyStructure(ASN1Sequence seq){
        // Only the first element is read, as an octet string holding X in bytes 0..31 and Y in
        // bytes 32..63. Fewer than 64 bytes throws from arraycopy.
        Enumeration<DEROctetString> e = seq.getObjects();
        byte[] octets = e.nextElement().getOctets();
        byte[] tmp = new byte[32];
        System.arraycopy(octets,0,tmp,0,32);
        x= Util.byteConvertInteger(tmp);
        System.arraycopy(octets,32,tmp,0,32);
        y=Util.byteConvertInteger(tmp);
    }
    /**
     * Creates a new instance from an uncompressed point (0x04 || X || Y)
     *
     * @param  bs bit string containing the public key point
     */
    public EngineSM2PublicKeyStructure(DERBitString bs)
    {
        byte[] octets = bs.getBytes();
        byte[] tmp = new byte[32];
        // Byte 0, the point-format prefix, is skipped without checking. The input must be at least
        // 65 bytes.
        System.arraycopy(octets,1,tmp,0,32);
        x=Util.byteConvertInteger(tmp);
        System.arraycopy(octets,33,tmp,0,32);
        y=Util.byteConvertInteger(tmp);
    }
    public EngineSM2PublicKeyStructure(byte[] bs)
    {
        byte[] octets = bs;
        byte[] tmp = new byte[32];
        // Same layout as the bit-string form: prefix at 0, X at 1..32, Y at 33..64.
        System.arraycopy(octets,1,tmp,0,32);
        x=Util.byteConvertInteger(tmp);
        System.arraycopy(octets,33,tmp,0,32);
        y=Util.byteConvertInteger(tmp);
    }
    public ECPoint getQ(){
        return new ECPoint(x, y);
    }
    public ASN1Primitive toASN1Primitive()
    {
        byte[] tmp=new byte[64];
        System.arraycopy(Util.byteConvert32Bytes(x),0,tmp,0,32);
        System.arraycopy(Util.byteConvert32Bytes(y),0,tmp,32,32);
        return new DERSequence(new DEROctetString(tmp));
    }
    public byte[] getPublicKey(){
        byte[] publicKey=new byte[65];
        publicKey[0]=0x04;
        System.arraycopy(Util.byteConvert32Bytes(x),0,publicKey,1,32);
        System.arraycopy(Util.byteConvert32Bytes(y),0,publicKey,33,32);
        return publicKey;
    }
    public BigInteger getXCoord() {
        return x;
    }
    public void setX(BigInteger x) {
        this.x = x;
    }
    public BigInteger getYCoord() {
        return y;
    }
    public void setY(BigInteger y) {
        this.y = y;
    }
}
