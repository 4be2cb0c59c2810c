/*
 * Carries an SM2 signature pair r and s and converts it between a DER SEQUENCE of two INTEGERs and
 * a bare 64-byte r||s block of 32 bytes each. The getInstance and parse factories fill only r and
 * s; the point, byte-array and R fields are public holders that no method in this class reads or
 * writes.
 */
package com.quatetix.engine.x509;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.math.ec.ECPoint;
import com.quatetix.engine.util.Util;

import java.io.IOException;
import java.math.BigInteger;

public class EngineSM2Result extends ASN1Object {
    /**
     * ECC相关密钥
     */
    public ECPoint keyrb;
    public ECPoint keyra;
    /**
     * 基本数据
     */
    public byte[] s1,s2,sa,sb;
    /**
     * 计算因子
     */
    public BigInteger r;
    public BigInteger s;
    public BigInteger R;

    public EngineSM2Result(BigInteger r,BigInteger s){
        this.r=r;
        this.s=s;
    }
    public EngineSM2Result(){
    }
    public static EngineSM2Result getInstance(byte[] bytesResult) throws IOException {
        // The object read must be a SEQUENCE, or the cast throws a ClassCastException.
        return getInstance(
                (ASN1Sequence)new ASN1InputStream(bytesResult).readObject());
    }
    public static EngineSM2Result getInstance(ASN1Sequence asn1Sequence){
        // Elements 0 and 1 become r and s; any further elements are ignored.
        return getInstance(
                DERInteger.getInstance(asn1Sequence.getObjectAt(0)).getValue(),
                DERInteger.getInstance(asn1Sequence.getObjectAt(1)).getValue());
    }
    public static EngineSM2Result getInstance(BigInteger r,BigInteger s){
        return new EngineSM2Result(r,s);
    }
    public static EngineSM2Result parse(byte[] bytesResult){
        byte[] r=new byte[32];
        byte[] s=new byte[32];
        // Takes the first 64 bytes as r then s; a shorter array makes arraycopy throw, and bytes
        // past 64 are ignored.
        System.arraycopy(bytesResult,0,r,0,32);
        System.arraycopy(bytesResult,32,s,0,32);
        return getInstance(Util.byteConvertInteger(r),
                Util.byteConvertInteger(s));
    }
    public byte[] getResultValue(){
        byte[] value=new byte[64];
        byte[] rbytes=Util.byteConvert32Bytes(r);
        byte[] sbytes=Util.byteConvert32Bytes(s);
        // Copies exactly 32 bytes of each value, so the output has the same r||s layout that parse
        // reads.
        System.arraycopy(rbytes,0,value,0,32);
        System.arraycopy(sbytes,0,value,32,32);
        return value;
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector asn1EncodableVector = new ASN1EncodableVector();
        asn1EncodableVector.add(new DERInteger(r));
        asn1EncodableVector.add(new DERInteger(s));
        return new DERSequence(asn1EncodableVector);
    }
}
