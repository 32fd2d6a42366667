/*
 * Tests RelayProtocol with JUnit: lobby codes come back upper-cased without the dash or as null
 * when invalid, and a direct frame decodes to its sender, a direct flag and its payload.
 */
package com.dormera.kit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class RelayProtocolTest {

    @Test
    public void codesAreNormalized() {
        assertEquals("ABCDEFGH", RelayProtocol.normalizeCode("abcd-efgh"));
        // Seven characters after the dash is one too few, so this gives null.
        assertNull(RelayProtocol.normalizeCode("ABCD-EFG"));
        // Eight characters, but one of them is 1, so this still gives null.
        assertNull(RelayProtocol.normalizeCode("ABCD-EFG1"));
    }

    @Test
    public void aDirectFrameDecodesToItsSenderAndPayload() {
        final RelayProtocol.Incoming in =
                RelayProtocol.decode(RelayProtocol.directFrame("ab", new byte[] {7, 8, 9}));
        assertEquals("ab", in.from);
        assertTrue(in.direct);
        assertArrayEquals(new byte[] {7, 8, 9}, in.payload);

        final char[] longId = new char[256];
        Arrays.fill(longId, 'x');
        // A 256-character sender id gets no frame; directFrame gives null.
        assertNull(RelayProtocol.directFrame(new String(longId), new byte[1]));
    }
}
