/*
 * Tests the socket's steps that need only in-memory input: the handshake answer's status and
 * accept value, reading the HTTP head up to its blank line, and turning raw frame bytes into whole
 * messages or an IOException.
 */
package com.dormera.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The parts of the socket that need no network. */
public class KitWebSocketTest {

    private static final String KEY = "dGhlIHNhbXBsZSBub25jZQ==";

    private static String answer(String status, String accept) {
        // Status line, Upgrade header and accept value, closed by the blank line that ends the
        // head.
        return status + "\r\nUpgrade: websocket\r\nSec-WebSocket-Accept: " + accept + "\r\n\r\n";
    }

    @Test
    public void theHandshakeNeeds101AndTheRightAccept() throws IOException {
        final String accept = KitWebSocket.acceptFor(KEY);
        // The sample key and answer of RFC 6455, in standard Base64 with padding.
        assertEquals("s3pPLMBiTxaQ9kYGzzhZRbK+xOo=", accept);
        KitWebSocket.checkHandshake(answer("HTTP/1.1 101 Switching Protocols", accept), KEY);
        // A 403 fails carrying 403, and a 101 with the wrong accept still fails, carrying 101.
        assertEquals(403, assertThrows(KitWebSocket.HandshakeException.class, () ->
                KitWebSocket.checkHandshake(answer("HTTP/1.1 403 Forbidden", accept), KEY)).status);
        assertEquals(101, assertThrows(KitWebSocket.HandshakeException.class, () ->
                KitWebSocket.checkHandshake(answer("HTTP/1.1 101 OK", "wrong"), KEY)).status);
    }

    @Test
    public void readHeadStopsAtTheBlankLine() throws IOException {
        final InputStream in = new ByteArrayInputStream(
                "HTTP/1.1 101 OK\r\nA: b\r\n\r\nrest".getBytes(StandardCharsets.US_ASCII));
        assertEquals("HTTP/1.1 101 OK\r\nA: b\r\n\r\n", KitWebSocket.readHead(in));
        // The stream stops just after the blank line, leaving what follows unread.
        assertEquals('r', in.read());
    }

    private static KitWebSocket.FrameReader reader(int max, int... bytes) {
        final byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        // max is the largest payload the reader takes.
        return new KitWebSocket.FrameReader(new ByteArrayInputStream(data), max);
    }

    @Test
    public void framesAreReassembledOrRefused() throws IOException {
        // A ping between the fragments comes first, and leaves the message whole.
        final KitWebSocket.FrameReader frames =
                reader(100, 0x01, 2, 'h', 'e', 0x89, 0, 0x80, 3, 'l', 'l', 'o');
        // 0x01 starts a two-byte text message without the final bit, 0x89 is a final empty ping,
        // and 0x80 the final three-byte continuation. The ping comes out at once and the fragments
        // are joined.
        assertEquals(KitWebSocket.OP_PING, frames.next().opcode);
        final KitWebSocket.Frame text = frames.next();
        assertEquals(KitWebSocket.OP_TEXT, text.opcode);
        assertEquals("hello", new String(text.payload, StandardCharsets.UTF_8));

        // Refused: the second byte 0x81 sets the mask bit. In the next case the binary frame's
        // length 5 is over the limit of 4.
        assertThrows(IOException.class, () -> reader(100, 0x81, 0x81, 1, 2, 3, 4, 'x').next());
        assertThrows(IOException.class, () -> reader(4, 0x82, 5, 1, 2, 3, 4, 5).next());
    }
}
