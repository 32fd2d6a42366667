/*
 * Signs tokens with an EC key pair made per test instance and checks LicenceVerifier's rules
 * against a keyring holding only its public key under k1. claims() is a valid claim set that each
 * refusal case changes in one field. token() builds the prefix plus the Base64Url claims, a dot,
 * and a Base64Url SHA256withECDSA signature over that prefix and claims text.
 */
package com.dormera.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/** The token rules, with a key pair made here and handed in as the keyring. */
public class LicenceVerifierTest {

    /**
     * Seconds, passed as the verifier's now; the good claims were issued ten seconds before it and
     * expire sixty after.
     */
    private static final long NOW = 1_800_000_000L;
    private final KeyPair trusted = pair();
    private final Map<String, byte[]> keyring =
            Collections.singletonMap("k1", trusted.getPublic().getEncoded());

    private static KeyPair pair() {
        try {
            return KeyPairGenerator.getInstance("EC").generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject claims() throws Exception {
        return new JSONObject().put("v", 1).put("kid", "k1").put("pkg", "com.game")
                .put("cert", "ab12").put("dev", "dev1").put("iat", NOW - 10).put("exp", NOW + 60)
                .put("lid", "L1").put("game", "G1").put("sub", "P1")
                .put("name", "A name that runs well past thirty-two characters");
    }

    private static String token(JSONObject claims, PrivateKey key) throws Exception {
        final String content = LicenceVerifier.PREFIX
                + Base64Url.encode(claims.toString().getBytes(StandardCharsets.UTF_8));
        final Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(key);
        signer.update(content.getBytes(StandardCharsets.US_ASCII));
        return content + "." + Base64Url.encode(signer.sign());
    }

    private Licence verify(String token) throws LicenceVerifier.Rejected {
        // The expected certificate and device are upper case against lower-case claims, and the
        // good token still passes, so those two match regardless of case.
        return LicenceVerifier.verify(token, keyring, "com.game", "AB12", "DEV1", NOW);
    }

    private String refusal(String token) {
        try {
            verify(token);
        } catch (LicenceVerifier.Rejected rejected) {
            return rejected.getMessage();
        }
        fail("accepted");
        return null;
    }

    @Test
    public void aGoodTokenGivesItsLicence() throws Exception {
        final Licence licence = verify(token(claims(), trusted.getPrivate()));
        assertEquals("P1", licence.getPlayerId());
        assertEquals("G1", licence.getGameId());
        assertEquals(NOW + 60, licence.getExpiresAt());
        // The player name comes back cut to its first 32 characters.
        assertEquals("A name that runs well past thirt", licence.getPlayerName());
    }

    @Test
    public void eachRuleRefusesWithItsReason() throws Exception {
        final PrivateKey key = trusted.getPrivate();
        assertEquals("format", refusal("DGL1.a.b.c"));
        assertEquals("format", refusal("DGL1.@@@.AAAA"));
        assertEquals("version", refusal(token(claims().put("v", 2), key)));
        assertEquals("key", refusal(token(claims().put("kid", "k2"), key)));
        // Signed by a freshly made key that is not in the keyring, under the trusted kid.
        assertEquals("signature", refusal(token(claims(), pair().getPrivate())));
        assertEquals("package", refusal(token(claims().put("pkg", "com.other"), key)));
        assertEquals("certificate", refusal(token(claims().put("cert", "cd34"), key)));
        assertEquals("device", refusal(token(claims().put("dev", "dev2"), key)));
        // exp equal to now already counts as expired, so a token holds only while now is before
        // exp.
        assertEquals("expired", refusal(token(claims().put("exp", NOW), key)));
    }
}
