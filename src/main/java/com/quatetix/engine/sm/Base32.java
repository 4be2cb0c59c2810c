/*
 * Converts bytes to a 32-symbol text form and back, turning each 5 bytes into 8 characters of 5
 * bits each. encode picks each symbol from list, and the private decode(char) maps symbols back to
 * the same values, so encode's output decodes to the original bytes. Bits are taken least
 * significant first: the first character holds the low 5 bits of byte 0, and each later character
 * takes the next 5 bits, crossing byte boundaries where needed.
 */
package com.quatetix.engine.sm;

import java.io.IOException;

public class Base32 {

    public static final char[] list = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E',
             'F', 'G', 'H', 'J', 'K', 'M',
             'N', 'P', 'Q', 'R', 'S', 'T',
             'V', 'W', 'X', 'Y', 'Z'
    };

    /**
     * Returns null for null or empty input, for a length that is not a multiple of 8 once hyphens
     * are removed, and for any character that decode(char) rejects.
     */
    public static byte[] decode(String base32) {
        if (null == base32 || 0 == base32.length()) {
            return null;
        }

        // Hyphens are stripped before the length check, so both the grouped output of encode and
        // an ungrouped string decode.
        base32 = base32.replace("-", "");

        if (null == base32 || 0 == base32.length() || 0 != base32.length() % 8) {
            return null;
        }

        char[] chs = base32.toCharArray();

        try {
            int total = base32.length() / 8;
            // The buffer starts zeroed and the bit ranges written below never overlap, so each ^=
            // acts as a plain bitwise OR.
            byte[] binaryBuf = new byte[total * 5];

            for (int index = 0; index < total; index++) {
                long value;

                value = decode(chs[8 * index]);
                binaryBuf[0 + 5 * index] ^= value;

                // Example: for the characters "1" then "1", byte 0 first gets 1, then 1 ^ ((1 &
                // 0x07) << 5) = 0x21. The second value's top two bits (1 & 0x18 = 0) go to the low
                // bits of byte 1.
                value = decode(chs[1 + 8 * index]);
                binaryBuf[0 + 5 * index] ^= ((value & 0x07) << 5);
                binaryBuf[1 + 5 * index] ^= (value & 0x18) >> 3;

                value = decode(chs[2 + 8 * index]);
                binaryBuf[1 + 5 * index] ^= (value & 0x1F) << 2;

                value = decode(chs[3 + 8 * index]);
                binaryBuf[1 + 5 * index] ^= (value & 0x01) << 7;
                binaryBuf[2 + 5 * index] ^= (value & 0x1E) >> 1;

                value = decode(chs[4 + 8 * index]);
                binaryBuf[2 + 5 * index] ^= (value & 0x0F) << 4;
                binaryBuf[3 + 5 * index] ^= (value & 0x10) >> 4;

                value = decode(chs[5 + 8 * index]);
                binaryBuf[3 + 5 * index] ^= (value & 0x1F) << 1;

                value = decode(chs[6 + 8 * index]);
                binaryBuf[3 + 5 * index] ^= (value & 0x03) << 6;
                binaryBuf[4 + 5 * index] ^= (value & 0x1C) >> 2;

                value = decode(chs[7 + 8 * index]);
                binaryBuf[4 + 5 * index] ^= (value & 0x1F) << 3;
            }

            return binaryBuf;
        } catch (IOException e) {
            return null;
        }
    }

    public static String encode (byte[] binaryBuf) {
        return encode(binaryBuf, true);
    }

    /**
     * Returns null for null, empty input, or a length not divisible by 5. With formated set, 10
     * bytes become two 8-symbol groups joined by one hyphen, 17 characters in all.
     */
    public static String encode (byte[] binaryBuf, boolean formated) {
        int total = null == binaryBuf ? 0 : binaryBuf.length / 5;

        String base32 = "";

        if (null == binaryBuf || 0 == binaryBuf.length
                || 0 != binaryBuf.length % 5) {
            return null;
        }

        int index = 0;
        int value = 0;

        for (index = 0; index < total; index++) {
            value = binaryBuf[0 + 5 * index] & 0x1F;
            base32 += list[value];

            // Masking with 0xFF before dividing keeps a byte such as 0xE0 from being negative,
            // which would give a negative index. Dividing by 32 keeps the top 3 bits, and 8 times
            // the next byte's low 2 bits fills bits 3 and 4. For bytes 0x21, 0x00 this gives 1, so
            // the group starts "11".
            value = ((binaryBuf[0 + 5 * index] & 0xFF) / 32) ^
                    8 * (binaryBuf[1 + 5 * index] & 0x03);
            base32 += list[value];

            value = (binaryBuf[1 + 5 * index] >> 2) & 0x1F;
            base32 += list[value];

            value = ((binaryBuf[1 + 5 * index] & 0xFF) / 128) ^
                    2 * (binaryBuf[2 + 5 * index] & 0x0F);
            base32 += list[value];

            value = ((binaryBuf[2 + 5 * index] & 0xFF) / 16) ^
                    16 * (binaryBuf[3 + 5 * index] & 0x01);
            base32 += list[value];

            value = (binaryBuf[3 + 5 * index] >> 1) & 0x1F;
            base32 += list[value];

            value = ((binaryBuf[3 + 5 * index] & 0xFF) / 64) ^
                    4 * (binaryBuf[4 + 5 * index] & 0x07);
            base32 += list[value];

            value = (binaryBuf[4 + 5 * index] >> 3) & 0x1F;
            base32 += list[value];

            // No hyphen follows the last group, so the text neither starts nor ends with one.
            if (formated) {
                if (index != total - 1) {
                    base32 += '-';
                }
            }
        }

        return base32;
    }

    /**
     * Letters are matched in either case. Any other character, including a hyphen, throws an
     * IOException naming the character.
     */
    private static long decode(char c) throws IOException {
        switch (c) {
            case '0':
            case 'O':
            case 'o':
                return 0x00;
            case '1':
            case 'I':
            case 'i':
            case 'L':
            case 'l':
                return 0x01;
            case '2':
                return 0x02;
            case '3':
                return 0x03;
            case '4':
                return 0x04;
            case '5':
                return 0x05;
            case '6':
                return 0x06;
            case '7':
                return 0x07;
            case '8':
                return 0x08;
            case '9':
                return 0x09;
            case 'A':
            case 'a':
                return 0x0A;
            case 'B':
            case 'b':
                return 0x0B;
            case 'C':
            case 'c':
                return 0x0C;
            case 'D':
            case 'd':
                return 0x0D;
            case 'E':
            case 'e':
                return 0x0E;
            case 'F':
            case 'f':
                return 0x0F;
            case 'G':
            case 'g':
                return 0x10;
            case 'H':
            case 'h':
                return 0x11;
            case 'J':
            case 'j':
                return 0x12;
            case 'K':
            case 'k':
                return 0x13;
            case 'M':
            case 'm':
                return 0x14;
            case 'N':
            case 'n':
                return 0x15;
            case 'P':
            case 'p':
                return 0x16;
            case 'Q':
            case 'q':
                return 0x17;
            case 'R':
            case 'r':
                return 0x18;
            case 'S':
            case 's':
                return 0x19;
            case 'T':
            case 't':
                return 0x1A;
            case 'U':
            case 'u':
            case 'V':
            case 'v':
                return 0x1B;
            case 'W':
            case 'w':
                return 0x1C;
            case 'X':
            case 'x':
                return 0x1D;
            case 'Y':
            case 'y':
                return 0x1E;
            case 'Z':
            case 'z':
                return 0x1F;
            default:
                throw new IOException("Bad Format String:" + c);
        }
    }
}
