/*
 * Encodes and decodes the URL-safe Base64 alphabet without padding, as the licence token, the
 * device key and the event data use it. Text that is not Base64Url decodes to null rather
 * than throwing, so callers can treat null as a format failure.
 */
package com.dormera.kit;

import java.util.Base64;

/**
 * URL-safe Base64 without padding.
 */
final class Base64Url {

    private Base64Url() {
    }

    static String encode(final byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    /** The bytes, or null when the text is not Base64Url. */
    static byte[] decode(final String text) {
        if (text == null || text.indexOf('=') >= 0) {
            return null;
        }
        try {
            return Base64.getUrlDecoder().decode(text);
        } catch (final IllegalArgumentException notBase64Url) {
            return null;
        }
    }
}
