/*
 * The console that MultiplayerSession asks for Relay tickets, friends, invites and join requests:
 * the Dormera app's console provider, reached through ContentResolver.call with the Console
 * method's name as the call's method. A status other than ok throws ConsoleException with it; as in
 * LicenceCheck, a call the app cannot take reads as update_dormera and any other failure as error.
 */
package com.dormera.kit;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

/**
 * {@link MultiplayerSession.Console} on the Dormera app's console provider.
 */
final class DormeraConsole implements MultiplayerSession.Console {

    static final String AUTHORITY = LicenceCheck.DORMERA_PACKAGE + ".console";

    private final Context context;

    DormeraConsole(final Context context) {
        this.context = context;
    }

    @Override
    public MultiplayerSession.Ticket ticket() throws MultiplayerSession.ConsoleException {
        final Bundle answer = call("ticket", new Bundle());
        return new MultiplayerSession.Ticket(answer.getString("token"),
                answer.getString("relayUrl"), answer.getLong("expiresAt"));
    }

    @Override
    public String pendingJoinCode() throws MultiplayerSession.ConsoleException {
        return call("pendingJoinCode", new Bundle()).getString("code");
    }

    @Override
    public String friends() throws MultiplayerSession.ConsoleException {
        return call("friends", new Bundle()).getString("items");
    }

    @Override
    public void invite(final String playerId, final String code)
            throws MultiplayerSession.ConsoleException {
        final Bundle extras = new Bundle();
        extras.putString("playerId", playerId);
        extras.putString("code", code);
        call("invite", extras);
    }

    @Override
    public String invites() throws MultiplayerSession.ConsoleException {
        return call("invites", new Bundle()).getString("items");
    }

    @Override
    public String acceptInvite(final String inviteId) throws MultiplayerSession.ConsoleException {
        final Bundle extras = new Bundle();
        extras.putString("inviteId", inviteId);
        return call("acceptInvite", extras).getString("code");
    }

    /** The provider's answer when its status is ok. */
    private Bundle call(final String method, final Bundle extras)
            throws MultiplayerSession.ConsoleException {
        extras.putInt("protocol", LicenceCheck.PROTOCOL);
        final Bundle answer;
        try {
            answer = context.getContentResolver().call(
                    Uri.parse("content://" + AUTHORITY), method, null, extras);
        } catch (final IllegalArgumentException vanished) {
            throw new MultiplayerSession.ConsoleException(LicenceCheck.UPDATE_DORMERA, null);
        } catch (final RuntimeException gone) {
            throw new MultiplayerSession.ConsoleException(LicenceCheck.ERROR, null);
        }
        if (answer == null) {
            throw new MultiplayerSession.ConsoleException(LicenceCheck.ERROR, null);
        }
        final String status = answer.getString("status", LicenceCheck.ERROR);
        if (!LicenceCheck.OK.equals(status)) {
            throw new MultiplayerSession.ConsoleException(status, answer.getString("message"));
        }
        return answer;
    }
}
