/*
 * The game's way into the licence check: checkLicence runs LicenceCheck on a daemon thread of its
 * own, since the provider call waits on another app, and hands the outcome to the game's listener
 * on that thread.
 */
package com.dormera.kit;

import android.content.Context;

/**
 * What a game calls to learn whether this player may play this copy.
 */
public final class DormeraKit {

    private DormeraKit() {
    }

    /** Hears the answer of one licence check. */
    public interface LicenceListener {
        /**
         * @param status one of the statuses listed on {@link #checkLicence}
         * @param message a message a player can read, from the Dormera app; null with most statuses
         * @param licence the verified licence with "ok", else null
         */
        void onLicence(String status, String message, Licence licence);
    }

    /**
     * Asks the Dormera app for this game's licence and verifies it. The listener runs once, on a
     * thread of the kit's, with one of these statuses:
     *
     * <pre>
     *   ok              with a Licence
     *   not_installed   the Dormera app is not on this device
     *   update_dormera  the Dormera app is too old to answer
     *   not_this_copy   the licence is not for this app, its signing certificate or this device
     *   error           something went wrong
     *   not_owned, signed_out, offline, device_limit, ...
     *                   the Dormera app's own status, with its message
     * </pre>
     */
    public static void checkLicence(final Context context, final LicenceListener listener) {
        final Thread check = new Thread(() -> {
            final LicenceCheck.Outcome outcome = LicenceCheck.run(context);
            listener.onLicence(outcome.status, outcome.message, outcome.licence);
        }, "DormeraLicence");
        check.setDaemon(true);
        check.start();
    }
}
