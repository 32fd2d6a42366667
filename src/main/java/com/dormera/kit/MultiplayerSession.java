/*
 * Runs one multiplayer connection: it gets a ticket from a Console, opens a KitWebSocket with it,
 * turns the Relay's JSON and binary frames into MultiplayerEvents for a Sink, and keeps a copy of
 * the lobby the Relay last confirmed. Host calls from any thread are queued onto the single-thread
 * loop, which owns the socket, lobby, request ids and retry timer. Console calls run on a second
 * single-thread executor, so a slow console never holds up frames. A generation counter discards
 * callbacks from sockets that have been replaced. When the socket drops while a lobby is held,
 * closed starts a backoff loop that reopens with resuming set and sends resume on welcome;
 * lobbyAnswer ends that loop on success, and giveUp drops the lobby once the window runs out.
 */
package com.dormera.kit;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The connection logic of multiplayer: a {@link KitWebSocket} to a DORMERA Relay, a console to ask
 * for a Relay ticket, and the rules that turn a dropped network into a reconnection instead of a
 * dead lobby.
 *
 * <p>Everything the socket touches happens on one thread, so a close, a frame and a delivery can
 * never interleave. A drop while in a lobby puts the session into {@link State#RECONNECTING},
 * reported once; retries continue until {@link #RECONNECT_WINDOW_MS} after the drop, then the lobby
 * is given up.</p>
 */
final class MultiplayerSession {

    /** How long after a drop reconnection is attempted before giving up. */
    static final long RECONNECT_WINDOW_MS = 28_000;

    /** How near expiry a ticket may be and still be reused for a connection. */
    static final long TICKET_MARGIN_MS = 60_000;

    /** What the session needs from the console. */
    interface Console {

        /** A ticket for connecting to the Relay. */
        Ticket ticket() throws ConsoleException;

        /** The code of a join the console has requested, or {@code null} if there is none. */
        String pendingJoinCode() throws ConsoleException;

        /** The friends list as a JSON array. */
        String friends() throws ConsoleException;

        /** Sends an invite to {@code playerId} for the lobby {@code code}. */
        void invite(String playerId, String code) throws ConsoleException;

        /** The pending invites as a JSON array. */
        String invites() throws ConsoleException;

        /** Accepts {@code inviteId} and returns the code of the lobby to join. */
        String acceptInvite(String inviteId) throws ConsoleException;
    }

    /** A Relay ticket and where it is redeemed; {@code expiresAt} is in epoch milliseconds. */
    static final class Ticket {

        /**
         * Sent as a Bearer token in the Authorization header of the handshake.
         */
        final String token;

        /**
         * Parsed as a URI in connectWith; a value that cannot be parsed surfaces as an offline
         * failure.
         */
        final String relayUrl;

        /**
         * Compared with the clock in ticket(): a ticket with 60 seconds or less left is replaced
         * before use.
         */
        final long expiresAt;

        Ticket(String token, String relayUrl, long expiresAt) {
            this.token = token;
            this.relayUrl = relayUrl;
            this.expiresAt = expiresAt;
        }
    }

    /** The console could not complete that call, with a reason a player can read. */
    static final class ConsoleException extends Exception {

        /** A short reason code. */
        final String code;

        /**
         * When no message is given, the code doubles as the message.
         */
        ConsoleException(String code, String message) {
            super(message == null ? code : message);
            this.code = code;
        }

        /** Whether trying again is worthless. */
        boolean permanent() {
            // Only these four codes count as transient; any other code, null included, makes the
            // failure permanent, so a resume attempt gives up instead of retrying.
            return !"offline".equals(code)
                    && !"error".equals(code)
                    && !"rate_limited".equals(code)
                    && !"unavailable".equals(code);
        }
    }

    /** Where the session's events go. */
    interface Sink {

        /**
         * Called on the loop thread, on the console thread, and for some errors (invite with no
         * lobby) on the caller's own thread.
         */
        void emit(MultiplayerEvent event);
    }

    /**
     * One lobby member as last reported; a change to away builds a new Player rather than altering
     * this one.
     */
    static final class Player {

        final String id;

        final String name;

        final boolean away;

        Player(String id, String name, boolean away) {
            this.id = id;
            this.name = name;
            this.away = away;
        }
    }

    /** The last lobby the Relay confirmed, including everything needed to resume it. */
    static final class Lobby {

        final String code;

        /**
         * Sent back along with the code in the resume request after a reconnection.
         */
        final String key;

        /**
         * Matched against each player's id to mark the host in playersJson, and against the new
         * host after a resume.
         */
        final String hostId;

        /**
         * Taken from the Relay's answer; it defaults to 2 when the answer has no max.
         */
        final int max;

        final Map<String, Player> players;

        Lobby(String code, String key, String hostId, int max, Map<String, Player> players) {
            this.code = code;
            this.key = key;
            this.hostId = hostId;
            this.max = max;
            // The unmodifiable wrapper is a view of the given map; every caller here passes a
            // freshly built map and never touches it again, so each Lobby stays fixed once built.
            this.players = Collections.unmodifiableMap(players);
        }

        /**
         * Copy-with helpers: each state change builds a new Lobby and swaps the volatile
         * reference, so readers on other threads never see a half-updated lobby.
         */
        Lobby withPlayers(Map<String, Player> players) {
            return new Lobby(code, key, hostId, max, players);
        }

        Lobby withHost(String hostId) {
            return new Lobby(code, key, hostId, max, players);
        }

        /**
         * Lists players in map order, which is the Relay's order with later joiners at the end;
         * host is true only for the player whose id equals hostId.
         */
        String playersJson() {
            JSONArray array = new JSONArray();
            for (Player p : players.values()) {
                array.put(RelayProtocol.obj()
                        .put("id", p.id).put("name", p.name).put("away", p.away)
                        .put("host", p.id.equals(hostId)).json());
            }
            return array.toString();
        }
    }

    /**
     * IDLE means no connection is wanted. CONNECTING lasts from connect until the first welcome.
     * OPEN means the Relay has welcomed us. RECONNECTING means a lobby is held while its socket is
     * being reopened.
     */
    enum State {
        IDLE,
        CONNECTING,
        OPEN,
        RECONNECTING
    }

    /**
     * The single thread that runs every state change, socket callback and retry; putting them all
     * on one thread is what lets most fields skip locking.
     */
    private final ScheduledExecutorService loop;

    /**
     * Runs Console calls one at a time, off the loop, because they may block on the network.
     */
    private final ExecutorService calls;

    private final Console console;

    private final Sink sink;

    /**
     * Sent as the User-Agent header on every handshake.
     */
    private final String userAgent;

    /**
     * Volatile because send, sendText and state() read it from callers' threads while the loop
     * writes it.
     */
    private volatile State state = State.IDLE;

    // All of the rest is written on `loop` only.
    private volatile KitWebSocket ws;

    /**
     * Read without the loop by invite, send, sendText and players, hence volatile; writes still
     * happen on the loop.
     */
    private volatile Lobby lobby;

    /** Our id and name for this connection, from the {@code welcome}. Empty before the first
     * {@code welcome}. */
    private volatile String myId = "";

    private volatile String myName = "";

    /**
     * Bumped for each new socket and in giveUp; every socket's callbacks carry the value from its
     * creation and are dropped once the two differ.
     */
    private int generation;

    /**
     * The cached ticket, reused across retries while it has time left.
     */
    private Ticket ticket;

    /**
     * Set by disconnect and cleared by connect; while set, a close reports closed and no retry
     * runs.
     */
    private boolean userClosed;

    /**
     * The time of the first drop in the current outage; the reconnect window counts from here, not
     * from each failed attempt.
     */
    private long droppedAt;

    /**
     * The exponent for the retry backoff, reset to 0 at the start of each outage.
     */
    private int attempts;

    /**
     * The pending retry, if any; cancelled by disconnect, by a successful resume, by resume_failed,
     * by giveUp and by shutdown.
     */
    private ScheduledFuture<?> retry;

    /**
     * Request ids start at 1; lobbyAnswer uses -1 to mean the answer carried none.
     */
    private int nextRid = 1;

    /**
     * Maps each request id to what was asked (created, joined, leave, resumed); lobbyAnswer reads
     * it to tell a created lobby from a joined one.
     */
    private final Map<Integer, String> asked = new HashMap<>();

    /**
     * Nothing connects until connect is called; both threads are started by the executors on
     * demand.
     */
    MultiplayerSession(final Console console, final Sink sink, final String userAgent) {
        this.console = console;
        this.sink = sink;
        this.userAgent = userAgent;
        // A socket's callbacks that come after shutdown are dropped, not thrown on its thread.
        final ScheduledThreadPoolExecutor loop = new ScheduledThreadPoolExecutor(1,
                r -> daemon(r, "DormeraMultiplayer"), new ThreadPoolExecutor.DiscardPolicy());
        // So is a retry still waiting at shutdown, so no socket opens after it.
        loop.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        this.loop = loop;
        this.calls = Executors.newSingleThreadExecutor(r -> daemon(r, "DormeraMultiplayerConsole"));
    }

    /**
     * Daemon threads, so a session that is never shut down does not keep the JVM running.
     */
    private static Thread daemon(Runnable r, String name) {
        final Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    State state() {
        return state;
    }

    Lobby lobby() {
        return lobby;
    }

    /** Our id for this connection (empty before the first {@code welcome}). */
    String myId() {
        return myId;
    }

    /** Our name for this connection (empty before the first {@code welcome}). */
    String myName() {
        return myName;
    }

    // ----- host API (any thread) -----

    void connect() {
        // Ignored unless IDLE, so a second connect while connecting, open or reconnecting does
        // nothing.
        loop.execute(() -> {
            if (state != State.IDLE) return;
            state = State.CONNECTING;
            userClosed = false;
            // A first connection, not a resume, so a failure is reported to the sink instead of
            // retried.
            open(false);
        });
    }

    void disconnect() {
        loop.execute(() -> {
            userClosed = true;
            cancelRetry();
            final KitWebSocket w = ws;
            if (w != null) {
                // Leave goes out before the close so the Relay removes us at once; the close then
                // comes back through onClosed, which sees userClosed and reports closed.
                if (lobby != null) w.sendText(RelayProtocol.leave(rid("leave")));
                w.close(1000, "bye");
            } else if (state != State.IDLE) {
                state = State.IDLE;
                lobby = null;
                sink.emit(MultiplayerEvent.disconnected("closed", false));
            }
        });
    }

    void createLobby(final int maxPlayers) {
        loop.execute(() -> {
            if (!ready()) return;
            if (lobby != null) {
                sink.emit(MultiplayerEvent.error("already_in_lobby", "Leave your lobby first."));
                return;
            }
            // The order of checks decides which error the host sees: no connection first, then an
            // existing lobby, then the size.
            if (maxPlayers < 2 || maxPlayers > RelayProtocol.MAX_PLAYERS) {
                sink.emit(MultiplayerEvent.error("bad_request", "A lobby holds 2 to 8 players."));
                return;
            }
            // Tagged created so the lobby answer is reported with reason created rather than
            // joined.
            ws.sendText(RelayProtocol.create(maxPlayers, rid("created")));
        });
    }

    void joinLobby(final String input) {
        loop.execute(() -> {
            if (!ready()) return;
            final String code = RelayProtocol.normalizeCode(input);
            // normalizeCode answers null for input it cannot turn into a lobby code.
            if (code == null) {
                sink.emit(MultiplayerEvent.error("bad_code",
                        "That isn't a lobby code. Codes have 8 letters and numbers."));
                return;
            }
            ws.sendText(RelayProtocol.join(code, rid("joined")));
        });
    }

    void leaveLobby() {
        loop.execute(() -> {
            final KitWebSocket w = ws;
            // Does nothing, and reports nothing, when there is no lobby or no open socket.
            if (lobby != null && w != null && state == State.OPEN) w.sendText(RelayProtocol.leave(rid("leave")));
        });
    }

    /** Sends a binary payload to one player, or to the whole lobby when {@code to} is {@code null}.
     * False if there is no lobby connection right now or the payload is too large; a send is not
     * queued across a reconnection. */
    boolean send(final String to, final byte[] data) {
        // Reads the volatile fields on the caller's thread instead of queueing on the loop, so it
        // returns at once and tells the caller whether the frame was handed to the socket.
        final KitWebSocket w = ws;
        if (state != State.OPEN || lobby == null || w == null || data == null
                || data.length > RelayProtocol.MAX_MESSAGE_BYTES) {
            return false;
        }
        final byte[] frame = to == null ? RelayProtocol.broadcastFrame(data)
                : RelayProtocol.directFrame(to, data);
        // A null frame from RelayProtocol makes send return false.
        return frame != null && w.sendBinary(frame);
    }

    /** Sends a plain-text message to one player, or to the whole lobby when {@code to} is
     * {@code null}. False if there is no lobby connection right now or if the text is too large;
     * no send is queued across a reconnection. */
    boolean sendText(final String to, final String text) {
        final KitWebSocket w = ws;
        if (state != State.OPEN || lobby == null || w == null || text == null
                || RelayProtocol.utf8Length(text) > RelayProtocol.MAX_MESSAGE_BYTES) {
            return false;
        }
        return w.sendText(RelayProtocol.text(to, text));
    }

    // ----- console calls (any thread) -----

    /** Emits a {@code friends} event carrying the friends list. */
    void requestFriends() {
        // Both the list and any error are emitted from the console thread.
        calls.execute(() -> {
            try {
                sink.emit(MultiplayerEvent.list(MultiplayerEvent.FRIENDS, console.friends()));
            } catch (ConsoleException e) {
                sink.emit(MultiplayerEvent.error(e.code, e.getMessage()));
            }
        });
    }

    /** Invites {@code toPlayerId} to this lobby. Needs a lobby. */
    void invite(final String toPlayerId) {
        // The lobby is read on the caller's thread, and its code is captured now, so the invite
        // names the lobby held at call time even if it is left before the console call runs.
        final Lobby l = lobby;
        if (l == null) {
            sink.emit(MultiplayerEvent.error("not_in_lobby", "Make or join a lobby first."));
            return;
        }
        calls.execute(() -> {
            try {
                console.invite(toPlayerId, l.code);
                sink.emit(MultiplayerEvent.player(MultiplayerEvent.INVITE_SENT, toPlayerId, null, null));
            } catch (ConsoleException e) {
                sink.emit(MultiplayerEvent.error(e.code, e.getMessage()));
            }
        });
    }

    /** Emits an {@code invites} event carrying the pending invites. */
    void requestInvites() {
        calls.execute(() -> {
            try {
                sink.emit(MultiplayerEvent.list(MultiplayerEvent.INVITES, console.invites()));
            } catch (ConsoleException e) {
                sink.emit(MultiplayerEvent.error(e.code, e.getMessage()));
            }
        });
    }

    /** Accepts an invite; joins its lobby over the wire if we can, otherwise surfaces the code for
     * the host to decide. */
    void acceptInvite(final String inviteId) {
        calls.execute(() -> {
            try {
                final String code = console.acceptInvite(inviteId);
                // Hops back onto the loop because the choice reads state and lobby and sends on
                // ws, all of which the loop owns.
                loop.execute(() -> {
                    // Only join over the wire if we are connected and free; in a lobby (or mid drop)
                    // never silently swap lobbies — hand the code to the host to decide.
                    if (state == State.OPEN && lobby == null && ws != null) {
                        ws.sendText(RelayProtocol.join(code, rid("joined")));
                    } else {
                        sink.emit(new MultiplayerEvent(MultiplayerEvent.JOIN_REQUESTED, null, null, code, null, null, false, null, null, null, null));
                    }
                });
            } catch (ConsoleException e) {
                sink.emit(MultiplayerEvent.error(e.code, e.getMessage()));
            }
        });
    }

    /** Asks the console, once, whether it wants this game to join a lobby, and turns the answer into a
     * {@code join_requested} event. A failure here is not surfaced. */
    void checkJoinRequest() {
        // Called after every welcome that does not resume a lobby, so a join request is picked up
        // on each fresh connection.
        calls.execute(() -> {
            try {
                final String code = console.pendingJoinCode();
                if (code != null && !code.isEmpty()) {
                    sink.emit(new MultiplayerEvent(MultiplayerEvent.JOIN_REQUESTED, null, null, code, null, null, false, null, null, null, null));
                }
            } catch (ConsoleException ignored) {
                // Best effort.
            }
        });
    }

    /** Stops everything now. */
    void shutdown() {
        // The abort is queued behind any pending loop work; shutdown then refuses new tasks, while
        // tasks already queued still run, except a retry that is still waiting.
        loop.execute(() -> {
            cancelRetry();
            final KitWebSocket w = ws;
            if (w != null) w.abort();
        });
        loop.shutdown();
        calls.shutdown();
    }

    /** Closes the socket under us, as a dropped network would. Lobby state is untouched, so the
     * dropped path runs exactly as it does for a real network loss. */
    void dropForTest() {
        // Not queued on the loop; the abort's close callback arrives through the listener like any
        // other close.
        final KitWebSocket w = ws;
        if (w != null) w.abort();
    }

    // ----- connection (loop thread) -----

    private boolean ready() {
        // The error text depends on state, so a host during an outage is told to wait rather than
        // to connect.
        if (state == State.OPEN && ws != null) return true;
        sink.emit(MultiplayerEvent.error("not_connected",
                state == State.RECONNECTING ? "Reconnecting: wait a moment." : "Connect first."));
        return false;
    }

    /**
     * Hands out increasing ids and records what each was for; for example the first call returns 1
     * and stores 1 mapped to its label.
     */
    private int rid(String what) {
        final int r = nextRid++;
        asked.put(r, what);
        return r;
    }

    /**
     * resuming says whether this open is a retry after a drop; failed uses it to choose between
     * scheduling another retry and reporting the failure.
     */
    private void open(final boolean resuming) {
        final Ticket t;
        try {
            t = ticket(false);
        } catch (ConsoleException e) {
            failed(e.code, e.getMessage(), resuming, e.permanent());
            return;
        }
        try {
            // On success the state stays CONNECTING or RECONNECTING; it only moves on when the
            // welcome arrives.
            connectWith(t);
        } catch (KitWebSocket.HandshakeException e) {
            if (e.status == 401) {
                // The ticket was refused: mint a fresh one and try once more.
                try {
                    // The forced ticket skips the cache, and there is only this one extra try: a
                    // second refusal goes to failed like any other error.
                    connectWith(ticket(true));
                } catch (ConsoleException c) {
                    failed(c.code, c.getMessage(), resuming, c.permanent());
                } catch (IOException again) {
                    // statusCode maps a second handshake refusal to its status (401 unauthorized,
                    // 429 too_many_connections, else relay_unavailable) and any other IOException
                    // to offline.
                    failed(statusCode(again), "The DORMERA Relay didn't let this game in.", resuming, false);
                }
                return;
            }
            // Any other handshake status, such as 429, is reported as busy and counted as
            // transient, so a resume will retry.
            failed(statusCode(e), "The DORMERA Relay is busy. Try again soon.", resuming, false);
        } catch (IOException e) {
            // Also covers a relay address that is not a valid URI.
            failed("offline", "Can't reach the DORMERA Relay. Check the connection.", resuming, false);
        }
    }

    private static String statusCode(IOException e) {
        if (!(e instanceof KitWebSocket.HandshakeException)) return "offline";
        final int s = ((KitWebSocket.HandshakeException) e).status;
        return s == 401 ? "unauthorized"
                : s == 429 ? "too_many_connections" : "relay_unavailable";
    }

    /**
     * For example, a ticket that expires in 90 seconds is reused and one that expires in 45
     * seconds is fetched anew; if the console throws, the cached ticket stays as it was.
     */
    private Ticket ticket(boolean force) throws ConsoleException {
        if (!force && ticket != null && ticket.expiresAt - System.currentTimeMillis() > TICKET_MARGIN_MS) {
            return ticket;
        }
        ticket = console.ticket();
        return ticket;
    }

    private void connectWith(final Ticket t) throws IOException {
        final URI uri;
        try {
            uri = new URI(t.relayUrl);
        } catch (URISyntaxException e) {
            throw new IOException("bad relay address");
        }
        // Bumped before the socket exists, so late callbacks from any earlier socket are already
        // stale.
        final int gen = ++generation;
        final Map<String, String> headers = new LinkedHashMap<>();
        // A LinkedHashMap keeps the headers in the order written here.
        headers.put("Authorization", "Bearer " + t.token);
        headers.put("User-Agent", userAgent);
        final KitWebSocket w = new KitWebSocket(uri, headers, new KitWebSocket.Listener() {
            @Override
            public void onText(final String text) {
                // Every callback hops onto the loop and is dropped if a newer socket or giveUp has
                // bumped the generation since.
                loop.execute(() -> {
                    if (gen == generation) text(text);
                });
            }

            @Override
            public void onBinary(final byte[] data) {
                loop.execute(() -> {
                    if (gen == generation) binary(data);
                });
            }

            @Override
            public void onClosed(final int code, final String reason) {
                loop.execute(() -> {
                    if (gen == generation) closed(code);
                });
            }
        });
        // Callbacks fired during connect are queued on the loop, which is busy running this
        // method, so they only run after ws is set below.
        w.connect();
        ws = w;
    }

    /**
     * There are three outcomes. A resume that failed for a transient reason, without a user close,
     * schedules another retry. Any other failed resume gives the lobby up. A first connect goes
     * back to IDLE and reports both an error and a disconnect.
     */
    private void failed(final String code, final String message, final boolean resuming, final boolean permanent) {
        if (resuming && !permanent && !userClosed) {
            scheduleRetry();
            return;
        }
        if (resuming) {
            giveUp();
            return;
        }
        state = State.IDLE;
        sink.emit(MultiplayerEvent.error(code, message));
        sink.emit(MultiplayerEvent.disconnected(code, false));
    }

    private void closed(int code) {
        // Cleared first so ready, send and sendText see no socket while the rest of this method
        // decides what to do.
        ws = null;
        if (userClosed) {
            state = State.IDLE;
            lobby = null;
            sink.emit(MultiplayerEvent.disconnected("closed", false));
            return;
        }
        if (code == 4000) {
            // Replaced by another connection: not a network loss, so resuming here would fight the
            // connection that replaced us.
            state = State.IDLE;
            lobby = null;
            sink.emit(MultiplayerEvent.disconnected("replaced", false));
            return;
        }
        // Only the first drop of an outage records droppedAt, resets attempts and emits the
        // reconnecting event; a later retry socket that closes just schedules the next try.
        if (lobby != null) {
            if (state != State.RECONNECTING) {
                state = State.RECONNECTING;
                droppedAt = System.currentTimeMillis();
                attempts = 0;
                // Close code 1012 is reported as restart and anything else as lost.
                sink.emit(MultiplayerEvent.disconnected(code == 1012 ? "restart" : "lost", true));
            }
            scheduleRetry();
            return;
        }
        state = State.IDLE;
        // Without a lobby there is nothing to resume, so the session goes idle; 4002 is reported
        // as idle.
        sink.emit(MultiplayerEvent.disconnected(code == 1012 ? "restart"
                : code == 4002 ? "idle" : "lost", false));
    }

    private void scheduleRetry() {
        cancelRetry();
        // Because droppedAt is fixed for the whole outage, waited keeps growing across attempts
        // until it passes the window.
        final long waited = System.currentTimeMillis() - droppedAt;
        if (waited >= RECONNECT_WINDOW_MS) {
            giveUp();
            return;
        }
        // The backoff doubles from 250 ms: 250, 500, 1000, 2000, then 4000 from the fifth try on.
        long delay = Math.min(250L << Math.min(attempts, 4), 4000L);
        // It is clipped to the time left: with attempts at 2 (1000 ms) and 27,500 ms already
        // waited, the retry comes after 500 ms.
        delay = Math.min(delay, RECONNECT_WINDOW_MS - waited);
        attempts++;
        retry = loop.schedule(() -> {
            retry = null;
            // The state is checked again because a disconnect or a finished resume may have
            // happened while the retry waited.
            if (state == State.RECONNECTING && !userClosed) open(true);
        }, delay, TimeUnit.MILLISECONDS);
    }

    private void cancelRetry() {
        if (retry != null) {
            // Passing false never interrupts a task; the retry task runs on the loop anyway, so it
            // cannot be mid-run while this runs.
            retry.cancel(false);
            retry = null;
        }
    }

    private void giveUp() {
        cancelRetry();
        final KitWebSocket w = ws;
        ws = null;
        // Bumped before the abort so the aborted socket's close callback is ignored rather than
        // running closed again.
        generation++;
        if (w != null) w.abort();
        state = State.IDLE;
        lobby = null;
        // Reported twice: the lobby ended, and the connection is down.
        sink.emit(reason(MultiplayerEvent.LOBBY_CLOSED, "gone"));
        sink.emit(MultiplayerEvent.disconnected("lost", false));
    }

    private static MultiplayerEvent reason(String type, String reason) {
        return new MultiplayerEvent(type, null, null, null, null, null, false, reason, null, null, null);
    }

    // ----- inbound (loop thread) -----

    private void text(final String raw) {
        final JSONObject m;
        try {
            m = new JSONObject(raw);
        } catch (JSONException e) {
            return; // An undecodable frame is dropped, not fatal.
        }
        // A missing t gives the empty string, which falls through to the default branch.
        switch (m.optString("t")) {
            case "welcome":
                // Keep who we are, then either resume the lobby we held or report the link alive.
                final JSONObject you = m.optJSONObject("you");
                if (you != null) {
                    // optString returns the empty string when a field is missing, so the id and
                    // name are never null.
                    myId = you.optString("id");
                    myName = you.optString("name");
                }
                if (state == State.RECONNECTING && lobby != null) {
                    // The state stays RECONNECTING until the lobby answer or a resume_failed error
                    // arrives.
                    ws.sendText(RelayProtocol.resume(lobby.code, lobby.key, rid("resumed")));
                } else {
                    state = State.OPEN;
                    sink.emit(MultiplayerEvent.player(MultiplayerEvent.CONNECTED, myId, myName, null));
                    // The pending-join check runs on the console thread and reports back through
                    // the sink.
                    checkJoinRequest();
                }
                break;
            case "lobby":
                lobbyAnswer(m);
                break;
            case "joined": {
                final Lobby l = lobby;
                final JSONObject p = m.optJSONObject("player");
                if (l != null && p != null) {
                    final Map<String, Player> players = new LinkedHashMap<>(l.players);
                    // Putting a known id again replaces that player but keeps its place; a new id
                    // goes to the end.
                    players.put(p.optString("id"), new Player(p.optString("id"), p.optString("name"), false));
                    lobby = l.withPlayers(players);
                    sink.emit(MultiplayerEvent.player(MultiplayerEvent.PLAYER_JOINED,
                            p.optString("id"), p.optString("name"), null));
                }
                break;
            }
            case "left": {
                final String id = m.optString("id");
                final Lobby l = lobby;
                // Our own id means we are out; this is checked before the null-lobby test, so
                // left_lobby is emitted even with no lobby held.
                if (id.equals(myId)) {
                    lobby = null;
                    sink.emit(MultiplayerEvent.of(MultiplayerEvent.LEFT_LOBBY));
                    break;
                }
                if (l == null) break;
                final Map<String, Player> players = new LinkedHashMap<>(l.players);
                final Player gone = players.remove(id);
                lobby = l.withPlayers(players);
                sink.emit(MultiplayerEvent.player(MultiplayerEvent.PLAYER_LEFT, id,
                        gone == null ? null : gone.name, m.optString("reason", "left")));
                break;
            }
            case "away":
            case "back": {
                final boolean away = "away".equals(m.optString("t"));
                final String id = m.optString("id");
                final Lobby l = lobby;
                if (l == null) break;
                final Map<String, Player> players = new LinkedHashMap<>(l.players);
                final Player p = players.get(id);
                // For an unknown id the map is unchanged, but the event is still emitted with a
                // null name.
                if (p != null) players.put(id, new Player(id, p.name, away));
                lobby = l.withPlayers(players);
                sink.emit(MultiplayerEvent.player(away ? MultiplayerEvent.PLAYER_AWAY : MultiplayerEvent.PLAYER_BACK,
                        id, p == null ? null : p.name, null));
                break;
            }
            case "host": {
                final Lobby l = lobby;
                if (l == null) break;
                lobby = l.withHost(m.optString("id"));
                // The name is looked up in the updated lobby, so it is null if the new host is not
                // among the known players.
                sink.emit(MultiplayerEvent.player(MultiplayerEvent.HOST_CHANGED,
                        m.optString("id"), nameOf(m.optString("id")), null));
                break;
            }
            case "msg": {
                if (lobby == null) break;
                // Text messages fill text and leave data null; messages that arrive outside a
                // lobby are dropped.
                sink.emit(new MultiplayerEvent(MultiplayerEvent.MESSAGE, m.optString("from"),
                        nameOf(m.optString("from")), null, null, m.optString("text"),
                        m.optBoolean("direct", false), null, null, null, null));
                break;
            }
            case "closed":
                // Only reported when a lobby was held, so repeated closed frames emit one event.
                if (lobby != null) {
                    lobby = null;
                    sink.emit(reason(MultiplayerEvent.LOBBY_CLOSED, m.optString("reason", "closed")));
                }
                break;
            case "error":
                relayError(m);
                break;
            default:
                break; // Anything unknown is ignored.
        }
    }

    private void binary(final byte[] frame) {
        // Binary frames that arrive without a lobby are dropped before they are decoded.
        if (lobby == null) return;
        final RelayProtocol.Incoming in = RelayProtocol.decode(frame);
        if (in == null) return; // Undecodable: drop, keep the lobby.
        sink.emit(new MultiplayerEvent(MultiplayerEvent.MESSAGE, in.from, nameOf(in.from),
                null, in.payload, null, in.direct, null, null, null, null));
    }

    /** Takes a lobby snapshot from the Relay as the current lobby; after a reconnection, reports
     * what changed during the outage, otherwise reports the lobby as created or joined. */
    private void lobbyAnswer(final JSONObject m) {
        final Map<String, Player> players = new LinkedHashMap<>();
        final JSONArray list = m.optJSONArray("players");
        // Entries that are not objects are skipped, and the players keep the Relay's order.
        for (int i = 0; list != null && i < list.length(); i++) {
            final JSONObject p = list.optJSONObject(i);
            if (p != null) {
                players.put(p.optString("id"), new Player(p.optString("id"), p.optString("name"), p.optBoolean("away")));
            }
        }
        final Lobby before = lobby;
        final Lobby now = new Lobby(m.optString("code"), m.optString("key"), m.optString("host"),
                m.optInt("max", 2), players);
        lobby = now;
        // A missing rid reads as -1, finds no entry and leaves what null, which is reported as
        // joined.
        final String what = asked.remove(m.optInt("rid", -1));
        // After an outage the snapshot is compared with the old lobby: before {A,B,C} and now
        // {A,C,D} emits reconnected, then player_left for B and player_joined for D.
        if (state == State.RECONNECTING) {
            state = State.OPEN;
            cancelRetry();
            sink.emit(MultiplayerEvent.of(MultiplayerEvent.RECONNECTED));
            // Say what changed inside the outage, as ordinary events.
            if (before != null) {
                for (Player p : before.players.values()) {
                    if (!now.players.containsKey(p.id)) {
                        // Every player missing after the outage is reported with reason left.
                        sink.emit(MultiplayerEvent.player(MultiplayerEvent.PLAYER_LEFT, p.id, p.name, "left"));
                    }
                }
                for (Player p : now.players.values()) {
                    if (!before.players.containsKey(p.id)) {
                        sink.emit(MultiplayerEvent.player(MultiplayerEvent.PLAYER_JOINED, p.id, p.name, null));
                    }
                }
                // Both host ids come from optString and are never null, so equals is safe here.
                if (!now.hostId.equals(before.hostId)) {
                    sink.emit(MultiplayerEvent.player(MultiplayerEvent.HOST_CHANGED, now.hostId, nameOf(now.hostId), null));
                }
            }
            return;
        }
        // The lobby event names the host as its player and carries the full players list in items.
        sink.emit(new MultiplayerEvent(MultiplayerEvent.LOBBY, now.hostId, nameOf(now.hostId),
                now.code, null, null, false, "created".equals(what) ? "created" : "joined", null, null, now.playersJson()));
    }

    private void relayError(final JSONObject m) {
        final String code = m.optString("code", "error");
        final String message = m.optString("message", "");
        // Drops the request id so asked does not keep it once the request has failed.
        if (m.has("rid")) asked.remove(m.optInt("rid", -1));
        if ("resume_failed".equals(code) && state == State.RECONNECTING) {
            // We reached the Relay again, but the lobby could not be resumed: that lobby is over.
            cancelRetry();
            // The socket itself is up, so the state is OPEN; the host sees lobby_closed first,
            // then reconnected.
            state = State.OPEN;
            lobby = null;
            sink.emit(reason(MultiplayerEvent.LOBBY_CLOSED, "gone"));
            sink.emit(MultiplayerEvent.of(MultiplayerEvent.RECONNECTED));
            return;
        }
        // Every other Relay error goes to the host unchanged; the message defaults to the empty
        // string.
        sink.emit(MultiplayerEvent.error(code, message));
    }

    /**
     * Answers null when there is no lobby or the id is not a known player.
     */
    private String nameOf(String id) {
        final Lobby l = lobby;
        final Player p = l == null ? null : l.players.get(id);
        return p == null ? null : p.name;
    }

    List<Player> players() {
        final Lobby l = lobby;
        // The list is a copy, so a caller can keep or change it without affecting the lobby.
        return l == null ? Collections.<Player>emptyList() : new ArrayList<>(l.players.values());
    }
}
