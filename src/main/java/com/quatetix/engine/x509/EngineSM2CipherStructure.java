/*
 * An ASN.1 object holding SM2 ciphertext parts: point coordinates x and y, a digest, and cc. It
 * converts them to and from a DER SEQUENCE of two INTEGERs followed by two OCTET STRINGs, in that
 * order. It also converts to and from a flat form: x (32 bytes), y (32), digest (32), then cc.
 */
package com.quatetix.engine.x509;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import com.quatetix.engine.util.Util;

import java.io.IOException;
import java.math.BigInteger;

public class EngineSM2CipherStructure extends ASN1Object {

	BigInteger x, y;
	byte[] digest, cc;

	public EngineSM2CipherStructure(BigInteger x, BigInteger y, byte[] digest, byte[] cc) {
		this.x = x;
		this.y = y;
		this.digest = digest;
		this.cc = cc;
	}

	public EngineSM2CipherStructure() {

	}

	public static EngineSM2CipherStructure getInstance(byte[] ciphers) throws IOException {
		ASN1Primitive primitive;
		primitive = new ASN1InputStream(ciphers).readObject();
		// The top-level object must be a SEQUENCE, or the cast throws ClassCastException.
		return getInstance((ASN1Sequence) primitive);
	}

	public static EngineSM2CipherStructure getInstance(ASN1Sequence sequence) {
		return getInstance(DERInteger.getInstance(sequence.getObjectAt(0)).getValue(), // x
				DERInteger.getInstance(sequence.getObjectAt(1)).getValue(), // y
				DEROctetString.getInstance(sequence.getObjectAt(2)).getOctets(), // digest
				DEROctetString.getInstance(sequence.getObjectAt(3)).getOctets() // cc
		);
	}

	public static EngineSM2CipherStructure getInstance(BigInteger x, BigInteger y, byte[] digest, byte[] cc) {
		return new EngineSM2CipherStructure(x, y, digest, cc);
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new DERInteger(x));
		v.add(new DERInteger(y));
		v.add(new DEROctetString(digest));
		v.add(new DEROctetString(cc));
		return new DERSequence(v);
	}

	public static EngineSM2CipherStructure parse(byte[] ciphers) {
		BigInteger x, y;
		byte[] digest, cc;

		// digest doubles as scratch space. x and y are converted before it is overwritten, and the
		// last copy leaves the real digest bytes in it.
		digest = new byte[32];
		System.arraycopy(ciphers, 0, digest, 0, 32);
		x = Util.byteConvertInteger(digest);
		System.arraycopy(ciphers, 32, digest, 0, 32);
		y = Util.byteConvertInteger(digest);
		System.arraycopy(ciphers, 64, digest, 0, 32);
		// Input must be at least 96 bytes long. Exactly 96 bytes gives an empty cc.
		cc = new byte[ciphers.length - 96];
		System.arraycopy(ciphers, 96, cc, 0, ciphers.length - 96);
		return getInstance(x, y, digest, cc);
	}

	public byte[] getCipherStructureValue() {
		// Assumes digest is 32 bytes, as parse produces.
		byte value[] = new byte[96 + cc.length];
		byte[] xbytes = Util.byteConvert32Bytes(x);
		byte[] ybytes = Util.byteConvert32Bytes(y);
		System.arraycopy(xbytes, 0, value, 0, 32);
		System.arraycopy(ybytes, 0, value, 32, 32);
		System.arraycopy(digest, 0, value, 64, 32);
		System.arraycopy(cc, 0, value, 96, cc.length);
		return value;
	}

}
