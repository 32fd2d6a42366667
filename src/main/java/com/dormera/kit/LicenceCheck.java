/*
 * Runs the whole licence check for the calling app. It confirms the Dormera package is installed
 * and that the licence authority resolves to that package, then gathers this device's key and the
 * app's signing certificate and calls the provider. Only an "ok" answer leads to local
 * verification of the returned token. Each shown failure path returns an Outcome holding one of
 * the status strings rather than throwing, with a Licence only when verification passed.
 */
package com.dormera.kit;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;

/**
 * Asks the Dormera app's licence provider for a licence and verifies what it answers.
 *
 * <p>The provider's package is checked against the name it should belong to before it is asked.</p>
 */
final class LicenceCheck {

    static final String DORMERA_PACKAGE = "com.dormera.one";
    static final String AUTHORITY = DORMERA_PACKAGE + ".licence";
    /**
     * Sent with each request under the key "protocol".
     */
    static final int PROTOCOL = 1;

    static final String OK = "ok";
    static final String NOT_INSTALLED = "not_installed";
    /** Installed, but without the licence provider or the call. */
    static final String UPDATE_DORMERA = "update_dormera";
    static final String NOT_LAUNCHED = "not_launched";
    static final String SIGNED_OUT = "signed_out";
    static final String NOT_OWNED = "not_owned";
    static final String OFFLINE = "offline";
    static final String DEVICE_LIMIT = "device_limit";
    /** The licence did not verify for this app, its signing certificate or this device. */
    static final String NOT_THIS_COPY = "not_this_copy";
    /** Something went wrong. */
    static final String ERROR = "error";

    private LicenceCheck() {
    }

    /**
     * status is a constant here or whatever status the provider sent; message comes only from a
     * non-ok answer; licence is non-null only with OK.
     */
    static final class Outcome {
        final String status;
        final String message;
        final Licence licence;

        Outcome(final String status, final String message, final Licence licence) {
            this.status = status;
            this.message = message;
            this.licence = licence;
        }
    }

    static Outcome run(final Context context) {
        final PackageManager pm = context.getPackageManager();

        try {
            pm.getPackageInfo(DORMERA_PACKAGE, 0);
        } catch (final PackageManager.NameNotFoundException missing) {
            return new Outcome(NOT_INSTALLED, null, null);
        }

        final ProviderInfo provider = pm.resolveContentProvider(AUTHORITY, 0);
        if (provider == null) {
            return new Outcome(UPDATE_DORMERA, null, null);
        }
        // Another package claiming the authority is refused before it is ever called.
        if (!DORMERA_PACKAGE.equals(provider.packageName)) {
            return new Outcome(ERROR, null, null);
        }

        final String deviceKey = Identity.deviceKey(context);
        final String cert = Identity.certSha256(context);
        // Without a signing certificate no licence could match, so the provider is not asked.
        if (cert == null) {
            return new Outcome(NOT_THIS_COPY, null, null);
        }

        final Bundle request = new Bundle();
        request.putInt("protocol", PROTOCOL);
        request.putString("deviceKey", deviceKey);
        request.putString("kitVersion", "1.1.0");

        final Bundle answer;
        try {
            answer = context.getContentResolver().call(
                    Uri.parse("content://" + AUTHORITY), "licence", null, request);
        } catch (final IllegalArgumentException vanished) {
            return new Outcome(UPDATE_DORMERA, null, null);
        } catch (final RuntimeException gone) {
            return new Outcome(ERROR, null, null);
        }
        if (answer == null) {
            return new Outcome(ERROR, null, null);
        }

        // A missing status counts as ERROR; any other non-ok status, listed here or not, is passed
        // through with its message.
        final String status = answer.getString("status", ERROR);
        final String message = answer.getString("message");
        if (!OK.equals(status)) {
            return new Outcome(status, message, null);
        }

        // We do not believe the word of the thing that answered: we check its signature.
        try {
            // Verified against the trusted keys, this app's package and certificate, the device
            // key and the current time in whole seconds.
            final Licence licence = LicenceVerifier.verify(
                    answer.getString("licence"),
                    Keys.trusted(context),
                    context.getPackageName(),
                    cert,
                    deviceKey,
                    System.currentTimeMillis() / 1000L);
            return new Outcome(OK, null, licence);
        } catch (final LicenceVerifier.Rejected bad) {
            return new Outcome(NOT_THIS_COPY, null, null);
        }
    }
}
