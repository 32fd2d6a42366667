/*
 * The game's Multiplayer API: one MultiplayerSession on the Dormera app's console, its events handed
 * to the game's Listener. Every call hands on to the session unchanged; the queries read the lobby
 * it holds.
 */
package com.dormera.kit;

import android.content.Context;

/**
 * Lobbies through a Dormera Relay: connect, make or join a lobby, send to its players, and use
 * friends and invites through the Dormera app.
 *
 * <p>The listener runs on the kit's threads, never on the game's main thread.</p>
 */
public final class Multiplayer {

    /** Hears every {@link MultiplayerEvent}, on the kit's threads. */
    public interface Listener {
        void onEvent(MultiplayerEvent event);
    }

    private final MultiplayerSession session;

    public Multiplayer(final Context context, final Listener listener) {
        session = new MultiplayerSession(new DormeraConsole(context), listener::onEvent,
                "DormeraKit/1.1.0 (" + context.getPackageName() + ")");
    }

    public void connect() {
        session.connect();
    }

    public void disconnect() {
        session.disconnect();
    }

    /** A lobby for 2 to 8 players. */
    public void createLobby(final int maxPlayers) {
        session.createLobby(maxPlayers);
    }

    /** Joins by a code as a player typed it, dash or not. */
    public void joinLobby(final String code) {
        session.joinLobby(code);
    }

    public void leaveLobby() {
        session.leaveLobby();
    }

    /** Bytes to one player, or to the whole lobby when {@code to} is null; false if not sent. */
    public boolean send(final String to, final byte[] data) {
        return session.send(to, data);
    }

    /** Text to one player, or to the whole lobby when {@code to} is null; false if not sent. */
    public boolean sendText(final String to, final String text) {
        return session.sendText(to, text);
    }

    public void requestFriends() {
        session.requestFriends();
    }

    public void invite(final String playerId) {
        session.invite(playerId);
    }

    public void requestInvites() {
        session.requestInvites();
    }

    public void acceptInvite(final String inviteId) {
        session.acceptInvite(inviteId);
    }

    public void checkJoinRequest() {
        session.checkJoinRequest();
    }

    public void shutdown() {
        session.shutdown();
    }

    /** Drops the connection as a lost network would, for testing the reconnection. */
    public void dropForTest() {
        session.dropForTest();
    }

    /** IDLE, CONNECTING, OPEN or RECONNECTING. */
    public String state() {
        return session.state().name();
    }

    public String myId() {
        return session.myId();
    }

    public String myName() {
        return session.myName();
    }

    /** The lobby's code as a player reads it, "ABCD-EFGH"; null without a lobby. */
    public String lobbyCode() {
        final MultiplayerSession.Lobby lobby = session.lobby();
        return lobby == null ? null : RelayProtocol.formatCode(lobby.code);
    }

    /** The lobby's players as a JSON array of id, name, away and host; "[]" without a lobby. */
    public String players() {
        final MultiplayerSession.Lobby lobby = session.lobby();
        return lobby == null ? "[]" : lobby.playersJson();
    }
}
