/*
 * Accepts a licence token only when its form, signature, package, certificate, device and expiry
 * all check out, and turns its claims into a Licence. The token is the prefix, a Base64Url JSON
 * payload and a Base64Url signature, joined by dots; the signature covers the prefix and payload
 * text. Each failure throws Rejected with a short reason word, and the checks run in order, so the
 * first failure wins.
 */
package com.dormera.kit;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks that a licence really was issued to this app, on this device, until after now.
 *
 * <p>The signature is checked against a trusted key chosen by the token's key id, and the package,
 * signing certificate and device are checked against the caller's.</p>
 */
final class LicenceVerifier {

    /**
     * The trailing dot belongs to the prefix, so the payload starts right after it.
     */
    static final String PREFIX = "DGL1.";

    private LicenceVerifier() {
    }

    private static final Charset ASCII = Charset.forName("US-ASCII");
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** Why a licence was not accepted. */
    static final class Rejected extends Exception {
        Rejected(final String reason) {
            super(reason);
        }
    }

    /**
     * @param token the licence token
     * @param keyring trusted public keys by key id
     * @param pkg the package the caller says is asking
     * @param cert the signing certificate of the caller's copy
     * @param dev this device
     * @param nowSeconds the present, for the expiry
     */
    static Licence verify(final String token,
                          final Map<String, byte[]> keyring,
                          final String pkg,
                          final String cert,
                          final String dev,
                          final long nowSeconds) throws Rejected {
        if (token == null || !token.startsWith(PREFIX)) {
            throw new Rejected("format");
        }
        final int split = token.indexOf('.', PREFIX.length());
        // Exactly one more dot must follow the prefix; e.g. "DGL1.abc.sig" splits at its second
        // dot, while "DGL1.a.b.c" is refused.
        if (split < 0 || token.indexOf('.', split + 1) >= 0) {
            throw new Rejected("format");
        }

        // The signed content is the token up to the last dot, prefix included, checked as ASCII
        // bytes.
        final String content = token.substring(0, split);
        final byte[] payload = Base64Url.decode(token.substring(PREFIX.length(), split));
        final byte[] signature = Base64Url.decode(token.substring(split + 1));
        if (payload == null || signature == null || signature.length == 0) {
            throw new Rejected("format");
        }

        final JSONObject claims;
        try {
            claims = new JSONObject(new String(payload, UTF8));
        } catch (final JSONException unreadable) {
            throw new Rejected("format");
        }

        // Only version 1 is understood.
        if (claims.optInt("v", 0) != 1) {
            throw new Rejected("version");
        }

        // The kid claim picks the key; a missing or unknown kid is refused before any signature
        // work.
        final byte[] key = keyring.get(claims.optString("kid", ""));
        if (key == null) {
            throw new Rejected("key");
        }
        try {
            // The key must be an X.509-encoded EC public key; any failure to parse it or run the
            // check is reported as a signature failure.
            final PublicKey publicKey = KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(key));
            final Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(publicKey);
            verifier.update(content.getBytes(ASCII));
            if (!verifier.verify(signature)) {
                throw new Rejected("signature");
            }
        } catch (final Rejected lost) {
            throw lost;
        } catch (final Exception anything) {
            throw new Rejected("signature");
        }

        // pkg must be present and match exactly; cert and dev below are compared ignoring case.
        if (!pkg.equals(claims.optString("pkg", null))) {
            throw new Rejected("package");
        }
        if (cert == null || !cert.equalsIgnoreCase(claims.optString("cert", ""))) {
            throw new Rejected("certificate");
        }

        if (!dev.equalsIgnoreCase(claims.optString("dev", ""))) {
            throw new Rejected("device");
        }
        // A missing exp reads as 0 and so counts as expired for any present time after the epoch.
        final long exp = claims.optLong("exp", 0);
        final long iat = claims.optLong("iat", 0);
        if (exp <= nowSeconds) {
            throw new Rejected("expired");
        }

        String name = claims.optString("name", "");
        // Names longer than 32 characters are cut, keeping the limit getPlayerName states.
        if (name.length() > 32) {
            name = name.substring(0, 32);
        }
        return new Licence(
                claims.optString("lid", ""),
                claims.optString("game", ""),
                claims.optString("sub", ""),
                name,
                iat,
                exp);
    }
}
