/*
 * Builds and reads an SM2 private key as a DER SEQUENCE: version 1, the private value, then an
 * optional explicit [0] parameters and [1] public key. Every getter reads from the one stored
 * sequence, so toASN1Primitive returns exactly what the getters see.
 */
package com.quatetix.engine.x509;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.util.Enumeration;

public class EngineSM2PrivateKeyStructure extends ASN1Object
{
    private ASN1Sequence seq;
    /**
     * Selects the form of element 1: an unsigned OCTET STRING when set, an INTEGER otherwise. The
     * constructors and getKey branch on this same flag, so writing and reading must agree on it.
     */
    private boolean isCA=false;

    public EngineSM2PrivateKeyStructure(
            ASN1Sequence seq)
    {
        // The sequence is kept as given, without checks; getKey later casts element 1, so an
        // element of the other form fails there with a ClassCastException.
        this.seq = seq;
    }

    public EngineSM2PrivateKeyStructure(
            BigInteger key)
    {

        ASN1EncodableVector v = new ASN1EncodableVector();

        v.add(new DERInteger(1L));

        if(isCA)
        {
            // asUnsignedByteArray drops the sign byte an INTEGER would carry, so a key of 0x80
            // becomes the single octet 80 rather than 00 80.
            byte[] bytes = BigIntegers.asUnsignedByteArray(key);
            v.add(new DEROctetString(bytes));
        }
        else
        {
            v.add(new DERInteger(key));
        }


        this.seq = new DERSequence(v);
    }

    public EngineSM2PrivateKeyStructure(
            BigInteger       key,
            ASN1Encodable parameters)
    {
        this(key, null, parameters);
    }

    public EngineSM2PrivateKeyStructure(
            BigInteger       key,
            DERBitString publicKey,
            ASN1Encodable parameters)
    {
        ASN1EncodableVector v = new ASN1EncodableVector();

        v.add(new DERInteger(1L));

        if(isCA)
        {
            byte[] bytes = BigIntegers.asUnsignedByteArray(key);
            v.add(new DEROctetString(bytes));
        }
        else
        {
            v.add(new DERInteger(key));
        }

        if (parameters != null)
        {
            // Parameters go in before the public key, so the order is version, key, [0], [1];
            // absent parts are left out, giving two to four elements.
            v.add(new DERTaggedObject(true, 0, parameters));
        }
        if (publicKey != null)
        {
            v.add(new DERTaggedObject(true, 1, publicKey));
        }

        seq = new DERSequence(v);
    }

    public BigInteger getKey()
    {
        if(isCA)
        {
            ASN1OctetString octs = (ASN1OctetString)seq.getObjectAt(1);
            // Signum 1 reads the octets as unsigned, so a first byte of 0x80 or more still gives a
            // positive key.
            return new BigInteger(1,octs.getOctets());
        }
        else {
            ASN1Integer key = (ASN1Integer) seq.getObjectAt(1);
            return key.getValue();
        }
    }

    public DERBitString getPublicKey()
    {
        return (DERBitString) getObjectInTag(1);
    }

    public ASN1Object getParameters()
    {
        return getObjectInTag(0);
    }

    /**
     * Scans every element and returns the content of the first tagged one whose tag number
     * matches, or null when none does; getPublicKey's cast passes that null through when tag 1 is
     * absent.
     */
    private ASN1Object getObjectInTag(int tagNo)
    {
        Enumeration e = seq.getObjects();

        while (e.hasMoreElements())
        {
            Object obj = e.nextElement();

            if (obj instanceof ASN1TaggedObject)
            {
                ASN1TaggedObject tag = (ASN1TaggedObject)obj;
                if (tag.getTagNo() == tagNo)
                {
                    return  tag.getObject();
                }
            }
        }

        return null;
    }

    @Override
    public ASN1Primitive toASN1Primitive()
    {
        return seq;
    }
}
