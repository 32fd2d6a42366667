/*
 * Stands in for the Dormera app's console provider (authority com.dormera.one.console), which can't
 * be had here. It holds who is signed in on this device, switched by signIn so one process can play
 * two players, and answers the kit's console calls for them: Relay tickets for the stand-in Relay
 * that useRelay points it at, friends (everyone else who signed in here), invites, and a join
 * request set by askToJoin. With nobody signed in every call answers signed_out.
 */
package com.dormera.stub;

import android.os.Bundle;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stand-in console provider; its state is the device's, shared by every instance.
 */
public final class ConsoleProvider extends DormeraApp.CallOnly {

    /** How long a ticket lets its player into the Relay. */
    private static final long TICKET_MS = 10 * 60_000L;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Everyone who has signed in here, id to name. */
    private static final Map<String, String> players = new LinkedHashMap<>();
    /** Each player's invites, as {"id","from","fromName","code"}. */
    private static final Map<String, List<JSONObject>> invites = new HashMap<>();
    private static String signedIn;
    private static Relay relay;
    private static String joinCode;
    private static int nextInvite = 1;

    /** Signs this player in, or nobody with a null id. */
    public static synchronized void signIn(final String id, final String name) {
        signedIn = id;
        if (id != null) {
            players.put(id, name);
        }
    }

    /** Where tickets send the players. */
    public static synchronized void useRelay(final Relay to) {
        relay = to;
    }

    /** Asks the signed-in player, once, to join the lobby with this code. */
    public static synchronized void askToJoin(final String code) {
        joinCode = code;
    }

    static synchronized void clear() {
        players.clear();
        invites.clear();
        signedIn = null;
        joinCode = null;
    }

    @Override
    public Bundle call(final String method, final String arg, final Bundle extras) {
        synchronized (ConsoleProvider.class) {
            if (signedIn == null) {
                return answer("signed_out", "Sign in to the Dormera app.");
            }
            try {
                return reply(method, extras);
            } catch (final JSONException e) {
                return answer("error", e.getMessage());
            }
        }
    }

    private static Bundle reply(final String method, final Bundle extras) throws JSONException {
        final Bundle ok = answer("ok", null);
        final List<JSONObject> mine = invites.getOrDefault(signedIn, new ArrayList<>());
        switch (method) {
            case "ticket": {
                if (relay == null) {
                    return answer("unavailable", "No Relay is running.");
                }
                final byte[] bytes = new byte[24];
                RANDOM.nextBytes(bytes);
                final String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
                final long expiresAt = System.currentTimeMillis() + TICKET_MS;
                relay.admit(token, signedIn, players.get(signedIn), expiresAt);
                ok.putString("token", token);
                ok.putString("relayUrl", relay.url());
                ok.putLong("expiresAt", expiresAt);
                return ok;
            }
            case "friends": {
                final JSONArray items = new JSONArray();
                for (final Map.Entry<String, String> p : players.entrySet()) {
                    if (!p.getKey().equals(signedIn)) {
                        items.put(new JSONObject().put("id", p.getKey()).put("name", p.getValue()));
                    }
                }
                ok.putString("items", items.toString());
                return ok;
            }
            case "invite": {
                final String to = extras.getString("playerId");
                if (!players.containsKey(to)) {
                    return answer("not_found", "There is no such player.");
                }
                invites.computeIfAbsent(to, k -> new ArrayList<>()).add(new JSONObject()
                        .put("id", "invite-" + nextInvite++)
                        .put("from", signedIn)
                        .put("fromName", players.get(signedIn))
                        .put("code", extras.getString("code")));
                return ok;
            }
            case "invites":
                ok.putString("items", new JSONArray(mine).toString());
                return ok;
            case "acceptInvite":
                for (final Iterator<JSONObject> i = mine.iterator(); i.hasNext(); ) {
                    final JSONObject invite = i.next();
                    if (invite.getString("id").equals(extras.getString("inviteId"))) {
                        i.remove();
                        ok.putString("code", invite.getString("code"));
                        return ok;
                    }
                }
                return answer("not_found", "That invite is gone.");
            case "pendingJoinCode":
                ok.putString("code", joinCode);
                joinCode = null;
                return ok;
            default:
                return null;
        }
    }
}
