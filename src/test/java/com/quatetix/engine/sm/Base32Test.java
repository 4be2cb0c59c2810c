/*
 * Checks Base32 encoding and decoding. The formatted form puts a hyphen after the first eight
 * characters, and decoding ignores hyphens and reads lower case and lookalike letters. Malformed
 * text, null input, and a byte count the encoder refuses all give null.
 */
package com.quatetix.engine.sm;

import org.junit.Test;

import static org.junit.Assert.*;

public class Base32Test {
    private final byte[] bytes = {(byte) 0xFF, 0, 0, 0, 0, 0x12, (byte) 0x9A, 0x34, (byte) 0xC5, 0x7E};

    @Test
    public void encodesAndDecodes() {
        String formatted = Base32.encode(bytes);
        String plain = Base32.encode(bytes, false);
        assertEquals("Z7000000" + "-" + plain.substring(8), formatted);
        // Ten bytes are 80 bits, exactly sixteen five-bit characters, so the plain form has no
        // padding.
        assertEquals(16, plain.length());
        assertArrayEquals(bytes, Base32.decode(formatted));
        assertArrayEquals(bytes, Base32.decode(plain));
    }

    @Test
    public void hyphensStandOnlyBetweenGroups() {
        assertEquals("Z7000000", Base32.encode(new byte[]{(byte) 0xFF, 0, 0, 0, 0}));
        assertArrayEquals(Base32.decode("Z7000000"), Base32.decode("Z7-00-0000-"));
    }

    @Test
    public void readsLookalikesAndLowerCase() {
        assertArrayEquals(Base32.decode("Z70011VV"), Base32.decode("z7oOIlUu"));
    }

    @Test
    public void malformedInputGivesNull() {
        for (String bad : new String[]{null, "", "Z700000", "--", "Z700000*"}) {
            assertNull(bad, Base32.decode(bad));
        }
        assertNull(Base32.encode(new byte[4]));
        assertNull(Base32.encode(null));
    }
}
