/*
 * Holds an SM2 signature pair r and s, plus more public fields that these constructors leave null.
 * The 64-byte form is r in the first 32 bytes and s in the next 32.
 */
package com.quatetix.engine.sm;

import org.bouncycastle.math.ec.ECPoint;
import com.quatetix.engine.util.Util;

import java.math.BigInteger;
import java.util.Arrays;

public class SM2Result {
	public BigInteger r;
	public BigInteger s;
	public BigInteger R;
	public byte[] sa;
	public byte[] sb;
	public byte[] s1;
	public byte[] s2;
	public ECPoint keyra;
	public ECPoint keyrb;

	public SM2Result() {

	}

	public SM2Result(byte[] sign) {
		// Bytes after the 64th are ignored.
		this(Arrays.copyOfRange(sign, 0, 32), Arrays.copyOfRange(sign, 32, 64));
	}

	public SM2Result(byte[] r, byte[] s) {
		this(Util.byteConvertInteger(r), Util.byteConvertInteger(s));
	}

	public SM2Result(BigInteger r, BigInteger s) {
		this.r = r;
		this.s = s;
	}

	public byte[] getValue() {
		// Returns null if either r or s is missing, instead of a partial value.
		if (r == null || s == null)
			return null;
		byte[] br = Util.byteConvert32Bytes(r);
		byte[] bs = Util.byteConvert32Bytes(s);
		byte[] sign = new byte[br.length + bs.length];
		System.arraycopy(br, 0, sign, 0, br.length);
		System.arraycopy(bs, 0, sign, br.length, bs.length);
		return sign;
	}
}
