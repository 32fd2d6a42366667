/*
 * Holds one multiplayer event as an immutable value: one flat set of fields where the type string
 * decides which are filled and the rest stay null or false. The package-private factories build
 * the common shapes (a bare type, a player event, an error, a disconnect, a list) and leave every
 * other field empty. toJson writes only the fields that are set into one JSON object. It renames
 * the direct flag to reconnecting on disconnected events.
 */
package com.dormera.kit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event from the Multiplayer API. One class covers every event; which fields are filled depends
 * on {@link #type}:
 *
 * <pre>
 *   connected          playerId, playerName
 *   reconnected        (lost the connection and got it back)
 *   disconnected       direct:true => reconnecting, reason
 *   lobby              code, playerId (host), playerName, items (players JSON), reason: created | joined
 *   player_joined      playerId, playerName
 *   player_left        playerId, playerName, reason
 *   player_away        playerId, playerName
 *   player_back        playerId, playerName
 *   host_changed       playerId (new host), playerName
 *   left_lobby
 *   lobby_closed       reason
 *   message            playerId (sender), playerName, data or text, direct (true = sent to you alone)
 *   friends, invites   items (JSON array)
 *   invite_sent        playerId (who it went to)
 *   join_requested     code (the console asked this game to join that lobby)
 *   error              error (a short code), message
 * </pre>
 */
public final class MultiplayerEvent {

    /**
     * These are the wire names used as type values; toJson writes the chosen one unchanged under
     * the type key.
     */
    public static final String CONNECTED = "connected";
    public static final String LOBBY = "lobby";
    public static final String PLAYER_JOINED = "player_joined";
    public static final String PLAYER_LEFT = "player_left";
    public static final String PLAYER_AWAY = "player_away";
    public static final String PLAYER_BACK = "player_back";
    public static final String HOST_CHANGED = "host_changed";
    public static final String MESSAGE = "message";
    public static final String DISCONNECTED = "disconnected";
    public static final String RECONNECTED = "reconnected";
    public static final String LEFT_LOBBY = "left_lobby";
    public static final String LOBBY_CLOSED = "lobby_closed";
    public static final String ERROR = "error";
    public static final String FRIENDS = "friends";
    public static final String INVITES = "invites";
    public static final String INVITE_SENT = "invite_sent";
    public static final String JOIN_REQUESTED = "join_requested";

    /** What happened. One of the constants above. */
    public final String type;

    /** The player this event is about, when there is one. */
    public final String playerId;
    /** That player's name, when known. */
    public final String playerName;
    /** A lobby code, when the event has one. */
    public final String code;
    /** A message's payload, when it carried one as a binary frame; null for text. */
    public final byte[] data;
    /** A message's payload when it was sent as text; null for binary. */
    public final String text;
    /** Whether a message was addressed to you alone rather than the whole lobby; on
     * {@code disconnected}, whether the session is reconnecting. */
    public final boolean direct;
    /** Why, on player, {@code disconnected} and {@code lobby_closed} events. */
    public final String reason;
    /** The short error code when the event is an error. */
    public final String error;
    /** The human-readable message, when there is one. Show this, not {@link #error}. */
    public final String message;
    /** A JSON array: the lobby's players on {@code lobby}, the rows on {@code friends} and {@code invites}. */
    public final String items;

    /**
     * Stores every argument exactly as given; the byte array is kept by reference, so a caller
     * that later changes it also changes this event's data.
     */
    MultiplayerEvent(String type, String playerId, String playerName, String code, byte[] data,
                     String text, boolean direct, String reason, String error, String message,
                     String items) {
        this.type = type;
        this.playerId = playerId;
        this.playerName = playerName;
        this.code = code;
        this.data = data;
        this.text = text;
        this.direct = direct;
        this.reason = reason;
        this.error = error;
        this.message = message;
        this.items = items;
    }

    /**
     * Used for events that carry nothing but their type, such as left_lobby or reconnected.
     */
    static MultiplayerEvent of(String type) {
        return new MultiplayerEvent(type, null, null, null, null, null, false, null, null, null, null);
    }

    /**
     * Fills only id, name and reason, so the same shape serves joins, leaves, away, back, host
     * changes and invite_sent (where name and reason are null).
     */
    static MultiplayerEvent player(String type, String id, String name, String reason) {
        return new MultiplayerEvent(type, id, name, null, null, null, false, reason, null, null, null);
    }

    static MultiplayerEvent error(String error, String message) {
        return new MultiplayerEvent(ERROR, null, null, null, null, null, false, null, error, message, null);
    }

    /**
     * The reconnecting flag is stored in direct, which is why isReconnecting and toJson check the
     * type before they read that field.
     */
    static MultiplayerEvent disconnected(String reason, boolean reconnecting) {
        return new MultiplayerEvent(DISCONNECTED, null, null, null, null, null, reconnecting,
                reason, null, null, null);
    }

    /**
     * items must be a JSON array in text form, because toJson parses it back with JSONArray and
     * fails on anything else.
     */
    static MultiplayerEvent list(String type, String items) {
        return new MultiplayerEvent(type, null, null, null, null, null, false, null, null, null, items);
    }

    /** Whether this is a {@code disconnected} event after which the session tries to reconnect. */
    public boolean isReconnecting() {
        // The type check matters because on message events direct means a private message, not a
        // reconnection.
        return DISCONNECTED.equals(type) && direct;
    }

    /** This event as one JSON object. */
    public String toJson() {
        JSONObject o = new JSONObject();
        try {
            // Null fields are skipped, so a consumer tells an absent field by its missing key,
            // never by a JSON null.
            o.put("type", type);
            if (playerId != null) o.put("playerId", playerId);
            if (playerName != null) o.put("playerName", playerName);
            if (code != null) o.put("code", code);
            // JSON has no byte type, so binary payloads are written as Base64Url text.
            if (data != null) o.put("data", Base64Url.encode(data));
            if (text != null) o.put("text", text);
            // The one flag goes out under a name chosen by type: reconnecting for a disconnected
            // event, direct for anything else; a false flag writes no key at all.
            if (direct) o.put(DISCONNECTED.equals(type) ? "reconnecting" : "direct", true);
            if (reason != null) o.put("reason", reason);
            if (error != null) o.put("error", error);
            if (message != null) o.put("message", message);
            // items is parsed so it nests as a real array rather than an escaped string; malformed
            // items raise JSONException, which is rethrown below.
            if (items != null) o.put("items", new JSONArray(items));
        } catch (JSONException e) {
            // Wraps the checked JSONException in an unchecked one so toJson and toString need no
            // throws clause.
            throw new IllegalStateException(e);
        }
        return o.toString();
    }

    @Override
    public String toString() {
        // For example a bare left_lobby event prints as MultiplayerEvent{"type":"left_lobby"}.
        return "MultiplayerEvent" + toJson();
    }
}
