/*
 * The trusted licence-signing public keys, by key id. The real keys are Dormera's and are not in
 * this repository, so the keyring is empty: every token is refused with "key" and the licence check
 * answers not_this_copy. None is made here and none is taken from a setting.
 */
package com.dormera.kit;

import android.content.Context;

import java.util.Collections;
import java.util.Map;

/**
 * The X.509-encoded EC public keys that LicenceVerifier trusts, picked by a token's "kid".
 */
final class Keys {

    private Keys() {
    }

    static Map<String, byte[]> trusted(final Context context) {
        return Collections.emptyMap();
    }
}
