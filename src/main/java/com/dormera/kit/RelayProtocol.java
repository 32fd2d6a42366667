/*
 * Builds and parses the binary frames and JSON control messages exchanged with the relay. An
 * outgoing frame is a one-byte kind. A direct frame follows it with a length-prefixed UTF-8 client
 * id, and either kind then carries the payload. decode reads every incoming frame as kind, id
 * length, sender id, payload. Room codes are normalized from user input and formatted with a dash
 * for display. The create, join, resume, leave and msg messages are JSON strings built through
 * Obj, which rethrows JSONException as IllegalArgumentException.
 */
package com.dormera.kit;

import java.nio.charset.Charset;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class RelayProtocol {
    static final int BROADCAST = 0x00;
    static final int DIRECT = 0x01;

    static final int MAX_MESSAGE_BYTES = 16 * 1024;
    static final int MAX_PLAYERS = 8;

    // Base32 alphabet without I, O, 0 and 1. 8 chars = 40 bits.
    static final String CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    static final int CODE_LENGTH = 8;

    private RelayProtocol() {}

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Upper-cases the input, skips dashes, spaces and tabs, rejects any other character outside
     * the alphabet, and returns null unless exactly eight remain, so "abcd-efgh" becomes
     * "ABCDEFGH". Input over 32 chars is rejected before scanning.
     */
    static String normalizeCode(String raw) {
        if (raw == null || raw.length() > 32) return null;
        StringBuilder out = new StringBuilder(CODE_LENGTH);
        for (char c : raw.toUpperCase(Locale.ROOT).toCharArray()) {
            if (c == '-' || c == ' ' || c == '\t') continue;
            if (CODE_ALPHABET.indexOf(c) < 0) return null;
            out.append(c);
        }
        if (out.length() != CODE_LENGTH) return null;
        return out.toString();
    }

    static String formatCode(String code) {
        // Null or wrong-length codes come back unchanged. An eight-char code is split 4+4, so
        // "ABCDEFGH" shows as "ABCD-EFGH".
        if (code == null || code.length() != CODE_LENGTH) return code;
        return code.substring(0, 4) + "-" + code.substring(4);
    }

    static byte[] broadcastFrame(byte[] payload) {
        byte[] frame = new byte[1 + payload.length];
        frame[0] = (byte) BROADCAST;
        System.arraycopy(payload, 0, frame, 1, payload.length);
        return frame;
    }

    static byte[] directFrame(String clientId, byte[] payload) {
        byte[] id = clientId.getBytes(UTF8);
        // The id length must fit the single unsigned length byte, so empty ids and ids over 255
        // UTF-8 bytes yield null instead of a frame.
        if (id.length == 0 || id.length > 255) return null;
        // With id "ab" and a 3-byte payload this is 2+2+3 = 7 bytes: kind, length 2, the id, then
        // the payload.
        byte[] frame = new byte[2 + id.length + payload.length];
        frame[0] = (byte) DIRECT;
        frame[1] = (byte) id.length;
        System.arraycopy(id, 0, frame, 2, id.length);
        System.arraycopy(payload, 0, frame, 2 + id.length, payload.length);
        return frame;
    }

    static final class Incoming {
        final String from;
        final boolean direct;
        final byte[] payload;

        Incoming(String from, boolean direct, byte[] payload) {
            this.from = from;
            this.direct = direct;
            this.payload = payload;
        }
    }

    static Incoming decode(byte[] frame) {
        if (frame.length < 2) return null;
        // Masking reads the length byte as 0 to 255 rather than as a negative Java byte.
        int idLen = frame[1] & 0xff;
        // A frame shorter than the header plus the declared id gives null. A frame of exactly that
        // length gives an empty payload.
        if (frame.length < 2 + idLen) return null;
        String from = new String(frame, 2, idLen, UTF8);
        byte[] payload = new byte[frame.length - 2 - idLen];
        System.arraycopy(frame, 2 + idLen, payload, 0, payload.length);
        // Any kind byte other than DIRECT is treated as broadcast.
        return new Incoming(from, frame[0] == DIRECT, payload);
    }

    static String create(int maxPlayers, int requestId) {
        return obj().put("t", "create")
            .put("max", maxPlayers)
            .put("rid", requestId)
            .toString();
    }

    static String join(String code, int requestId) {
        return obj().put("t", "join")
            .put("code", code)
            .put("rid", requestId)
            .toString();
    }

    static String resume(String code, String clientId, int requestId) {
        return obj().put("t", "resume")
            .put("code", code)
            .put("key", clientId)
            .put("rid", requestId)
            .toString();
    }

    static String leave(int requestId) {
        return obj().put("t", "leave").put("rid", requestId).toString();
    }

    /**
     * A null target leaves out the "to" field.
     */
    static String text(String targetClientId, String text) {
        Obj o = obj().put("t", "msg").put("text", text);
        if (targetClientId != null) o.put("to", targetClientId);
        return o.toString();
    }

    /**
     * Counts encoded bytes rather than chars, since one non-ASCII character can take several
     * bytes.
     */
    static int utf8Length(String text) {
        return text.getBytes(UTF8).length;
    }

    static Obj obj() {
        return new Obj();
    }

    static final class Obj {
        private final JSONObject o = new JSONObject();

        /**
         * Returns this so puts chain, and JSON errors become unchecked so the builders need no try
         * blocks.
         */
        Obj put(String key, Object value) {
            try {
                o.put(key, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }

        /**
         * Returns the wrapped object itself, so later changes through it show up in toString.
         */
        JSONObject json() {
            return o;
        }

        @Override public String toString() {
            return o.toString();
        }
    }
}
