package com.quatetix.engine.util;

import java.math.BigInteger;

public class Util {

    /**
     * The non-negative number spelt by the big-endian bytes.
     */
    public static BigInteger byteConvertInteger(byte[] b) {
        return new BigInteger(1, b);
    }

    /**
     * Exactly 32 big-endian bytes, zero-padded on the left, with the sign byte of toByteArray
     * dropped. Null gives null; a value over 32 bytes makes the copy throw.
     */
    public static byte[] byteConvert32Bytes(BigInteger n) {
        if (n == null)
            return null;
        byte[] b = n.toByteArray();
        byte[] tmpd = new byte[32];
        if (b.length == 33) {
            System.arraycopy(b, 1, tmpd, 0, 32);
        } else {
            System.arraycopy(b, 0, tmpd, 32 - b.length, b.length);
        }
        return tmpd;
    }

    /**
     * 4 bytes, least significant first.
     */
    public static byte[] intToBytes(int num) {
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            bytes[i] = (byte) (num >>> (8 * i));
        }
        return bytes;
    }
}
