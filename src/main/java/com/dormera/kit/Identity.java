/*
 * Says who is asking for a licence: this device's key, a random key made once and kept in the
 * app's SharedPreferences, and the SHA-256 of the calling app's signing certificate, read from its
 * own PackageInfo.
 */
package com.dormera.kit;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * This device and this copy of the app, as the Dormera app and a licence token name them.
 */
final class Identity {

    private static final String PREFS = "dormera_kit";
    private static final String DEVICE_KEY = "device_key";

    private Identity() {
    }

    /** The same key on every call for this app on this device; never null. */
    static synchronized String deviceKey(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String key = prefs.getString(DEVICE_KEY, null);
        if (key == null) {
            final byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            key = Base64Url.encode(bytes);
            prefs.edit().putString(DEVICE_KEY, key).apply();
        }
        return key;
    }

    /** The lower-case hex SHA-256 of the app's signing certificate, or null when it has none. */
    @SuppressWarnings("deprecation")
    static String certSha256(final Context context) {
        final PackageInfo info;
        try {
            info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (final PackageManager.NameNotFoundException missing) {
            return null;
        }
        final Signature[] signatures = info.signatures;
        if (signatures == null || signatures.length == 0 || signatures[0] == null) {
            return null;
        }
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(signatures[0].toByteArray());
            final StringBuilder hex = new StringBuilder(digest.length * 2);
            for (final byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
