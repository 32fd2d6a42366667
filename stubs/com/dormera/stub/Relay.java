/*
 * Stands in for the Dormera Relay, a WebSocket server that can't be had here: a small server on
 * plain Java sockets, on this machine's loopback address and a free port. It lets in the holders of
 * tickets that the stand-in console admitted, checks and answers the upgrade as RFC 6455 has it,
 * and runs lobbies: create, join, leave, text and binary messages, away and back, resume. Each
 * connection has a reader thread; the lobbies are guarded by the Relay's own lock.
 */
package com.dormera.stub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stand-in Relay.
 */
public final class Relay implements Closeable {

    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    /** The lobby code alphabet of the kit's RelayProtocol. */
    private static final String CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    /** The kit sends at most 16 KiB and a header, so what goes on fits a 16-bit length. */
    private static final int MAX_MESSAGE_BYTES = 32 * 1024;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final ServerSocket server;
    private final ScheduledExecutorService pinger = Executors.newSingleThreadScheduledExecutor(
            r -> daemon(r, "StubRelayPing"));
    /** Admitted tickets by token. */
    private final Map<String, Pass> passes = new HashMap<>();
    /** Each player's open connection. */
    private final Map<String, Conn> conns = new HashMap<>();
    private final Map<String, Lobby> lobbies = new HashMap<>();

    /** Starts listening on a free port of the loopback address. */
    public Relay() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(this::accept, "StubRelay").start();
        pinger.scheduleAtFixedRate(this::pingAll, 15, 15, TimeUnit.SECONDS);
    }

    /** The address a ticket names. */
    public String url() {
        return "ws://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort();
    }

    /** Lets the holder of this token in as this player until expiresAt (epoch milliseconds). */
    public synchronized void admit(String token, String id, String name, long expiresAt) {
        passes.put(token, new Pass(id, name, expiresAt));
    }

    /** Ends a lobby, telling its members why. */
    public synchronized void closeLobby(String code, String reason) throws JSONException {
        final Lobby lobby = lobbies.remove(code);
        if (lobby == null) {
            return;
        }
        for (Member m : lobby.members.values()) {
            if (m.conn != null) {
                m.conn.member = null;
                m.conn.send(msg("closed").put("reason", reason));
            }
        }
    }

    /** Closes every connection with 1012, as a restarting Relay does; lobbies are kept. */
    public synchronized void restart() {
        for (Conn c : conns.values()) {
            c.close(1012);
        }
    }

    @Override
    public void close() throws IOException {
        pinger.shutdownNow();
        server.close();
        synchronized (this) {
            for (Conn c : conns.values()) {
                c.close(1001);
            }
        }
    }

    private static Thread daemon(Runnable r, String name) {
        final Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private void accept() {
        try {
            while (true) {
                final Socket s = server.accept();
                daemon(() -> serve(s), "StubRelayConnection").start();
            }
        } catch (IOException closed) {
            // The Relay was closed.
        }
    }

    private synchronized void pingAll() {
        for (Conn c : conns.values()) {
            c.frame(9, new byte[0]);
        }
    }

    // ----- one connection -----

    private void serve(Socket s) {
        Conn c = null;
        try {
            final DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            final OutputStream out = s.getOutputStream();
            final Map<String, String> head = readHead(in);
            // A key must be 16 bytes in standard Base64, as RFC 6455 asks of the client.
            if (!head.getOrDefault("sec-websocket-key", "").matches("[A-Za-z0-9+/]{22}==")) {
                out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
                return;
            }
            final String auth = head.getOrDefault("authorization", "");
            final Pass pass;
            synchronized (this) {
                pass = auth.startsWith("Bearer ") ? passes.get(auth.substring(7)) : null;
            }
            if (pass == null || pass.expiresAt <= System.currentTimeMillis()) {
                out.write("HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n"
                    + "Connection: Upgrade\r\nSec-WebSocket-Accept: "
                    + accept(head.get("sec-websocket-key")) + "\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            c = new Conn(out, pass.id, pass.name);
            synchronized (this) {
                final Conn older = conns.put(c.id, c);
                if (older != null) {
                    older.close(4000);
                }
                c.send(msg("welcome").put("you", new JSONObject().put("id", c.id).put("name", c.name)));
            }
            while (true) {
                final int b0 = in.readUnsignedByte();
                final int b1 = in.readUnsignedByte();
                long len = b1 & 0x7F;
                if (len == 126) {
                    len = in.readUnsignedShort();
                } else if (len == 127) {
                    len = in.readLong();
                }
                if (len < 0 || len > MAX_MESSAGE_BYTES) {
                    throw new IOException("message too large");
                }
                final byte[] mask = new byte[4];
                // An unmasked frame is read with an all-zero mask and kept, while RFC 6455 has a
                // server close the connection when a client's frame comes unmasked.
                if ((b1 & 0x80) != 0) {
                    in.readFully(mask);
                }
                final byte[] payload = new byte[(int) len];
                in.readFully(payload);
                for (int i = 0; i < payload.length; i++) {
                    payload[i] ^= mask[i & 3];
                }
                // The FIN bit is never read and opcode 0 falls through, so a message sent in
                // fragments is not put back together here, as RFC 6455 would have it.
                final int opcode = b0 & 0x0F;
                if (opcode == 8) {
                    // The peer's goodbye, or its answer to ours.
                    c.close(payload.length >= 2 ? ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF) : 1000);
                    return;
                } else if (opcode == 9) {
                    c.frame(10, payload);
                } else if (opcode == 1) {
                    text(c, new JSONObject(new String(payload, StandardCharsets.UTF_8)));
                } else if (opcode == 2) {
                    binary(c, payload);
                }
            }
        } catch (IOException | JSONException ended) {
            // The connection is over.
        } finally {
            if (c != null) {
                ended(c);
            }
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static Map<String, String> readHead(DataInputStream in) throws IOException {
        final StringBuilder head = new StringBuilder();
        while (head.length() < 8192 && !head.toString().endsWith("\r\n\r\n")) {
            head.append((char) in.readUnsignedByte());
        }
        final Map<String, String> headers = new HashMap<>();
        for (String line : head.toString().split("\r\n")) {
            final int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
        return headers;
    }

    /** SHA-1 of the key and the GUID, in standard Base64 with padding, as RFC 6455 gives it. */
    private static String accept(String key) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest
                    .getInstance("SHA-1").digest((key + GUID).getBytes(StandardCharsets.US_ASCII)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A connection's end without leave leaves its member in the lobby, away. */
    private synchronized void ended(Conn c) {
        conns.remove(c.id, c);
        final Member m = c.member;
        if (m != null && m.conn == c) {
            m.conn = null;
            try {
                others(m, msg("away").put("id", m.id));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // ----- lobbies -----

    private synchronized void text(Conn c, JSONObject m) throws JSONException {
        final Object rid = m.opt("rid");
        final Member me = c.member;
        switch (m.optString("t")) {
            case "create": {
                final int max = m.optInt("max");
                if (max < 2 || max > 8) {
                    error(c, "bad_request", "A lobby holds 2 to 8 players.", rid);
                } else if (me != null) {
                    error(c, "already_in_lobby", "Leave your lobby first.", rid);
                } else {
                    final StringBuilder code = new StringBuilder();
                    while (code.length() < 8) {
                        code.append(CODE_ALPHABET.charAt(RANDOM.nextInt(CODE_ALPHABET.length())));
                    }
                    final Lobby lobby = new Lobby(code.toString(), max, c.id);
                    lobbies.put(lobby.code, lobby);
                    enter(c, lobby, rid);
                }
                break;
            }
            case "join": {
                final Lobby lobby = lobbies.get(m.optString("code"));
                if (lobby == null) {
                    error(c, "not_found", "No lobby has that code.", rid);
                } else if (lobby.members.size() >= lobby.max) {
                    error(c, "lobby_full", "That lobby is full.", rid);
                } else {
                    others(enter(c, lobby, rid), msg("joined")
                            .put("player", new JSONObject().put("id", c.id).put("name", c.name)));
                }
                break;
            }
            case "leave":
                if (me != null) {
                    leave(c, me);
                }
                break;
            case "msg": {
                if (me == null) {
                    break;
                }
                final String to = m.optString("to", null);
                for (Member other : me.lobby.members.values()) {
                    if (other != me && other.conn != null && (to == null || to.equals(other.id))) {
                        other.conn.send(msg("msg").put("from", c.id).put("text", m.optString("text"))
                                .put("direct", to != null));
                    }
                }
                break;
            }
            case "resume": {
                final Lobby lobby = lobbies.get(m.optString("code"));
                Member back = null;
                for (Member member : lobby == null ? Collections.<Member>emptyList() : lobby.members.values()) {
                    if (member.key.equals(m.optString("key"))) {
                        back = member;
                    }
                }
                if (back == null) {
                    error(c, "resume_failed", "That lobby is gone.", rid);
                } else {
                    back.conn = c;
                    c.member = back;
                    c.send(lobbyAnswer(back, rid));
                    others(back, msg("back").put("id", back.id));
                }
                break;
            }
            default:
                break;
        }
    }

    /** Frames are [kind, payload] or [kind, to length, to, payload]; each goes on as [kind, sender length, sender, payload]. */
    private synchronized void binary(Conn c, byte[] frame) {
        final Member me = c.member;
        if (me == null || frame.length < 1 || frame[0] > 1) {
            return;
        }
        String to = null;
        int start = 1;
        if (frame[0] == 1) {
            final int len = frame.length < 2 ? 0 : frame[1] & 0xFF;
            if (len == 0 || frame.length < 2 + len) {
                return;
            }
            to = new String(frame, 2, len, StandardCharsets.UTF_8);
            start = 2 + len;
        }
        final byte[] id = c.id.getBytes(StandardCharsets.UTF_8);
        final byte[] out = new byte[2 + id.length + frame.length - start];
        out[0] = frame[0];
        out[1] = (byte) id.length;
        System.arraycopy(id, 0, out, 2, id.length);
        System.arraycopy(frame, start, out, 2 + id.length, frame.length - start);
        for (Member other : me.lobby.members.values()) {
            if (other != me && other.conn != null && (to == null || to.equals(other.id))) {
                other.conn.frame(2, out);
            }
        }
    }

    private Member enter(Conn c, Lobby lobby, Object rid) throws JSONException {
        final byte[] key = new byte[16];
        RANDOM.nextBytes(key);
        final Member m = new Member(c.id, c.name, Base64.getUrlEncoder().encodeToString(key), lobby);
        m.conn = c;
        c.member = m;
        lobby.members.put(m.id, m);
        c.send(lobbyAnswer(m, rid));
        return m;
    }

    private void leave(Conn c, Member m) throws JSONException {
        final Lobby lobby = m.lobby;
        lobby.members.remove(m.id);
        c.member = null;
        c.send(msg("left").put("id", m.id));
        others(m, msg("left").put("id", m.id).put("reason", "left"));
        if (lobby.members.isEmpty()) {
            lobbies.remove(lobby.code);
        } else if (lobby.hostId.equals(m.id)) {
            lobby.hostId = lobby.members.keySet().iterator().next();
            // m is out of the lobby now, so its others are everyone left.
            others(m, msg("host").put("id", lobby.hostId));
        }
    }

    private static JSONObject lobbyAnswer(Member m, Object rid) throws JSONException {
        final JSONArray players = new JSONArray();
        for (Member p : m.lobby.members.values()) {
            players.put(new JSONObject().put("id", p.id).put("name", p.name).put("away", p.conn == null));
        }
        return msg("lobby").put("rid", rid).put("code", m.lobby.code).put("key", m.key)
                .put("host", m.lobby.hostId).put("max", m.lobby.max).put("players", players);
    }

    /** Sends to every member of m's lobby but m, who is connected. */
    private static void others(Member m, JSONObject message) {
        for (Member other : m.lobby.members.values()) {
            if (other != m && other.conn != null) {
                other.conn.send(message);
            }
        }
    }

    private static void error(Conn c, String code, String message, Object rid) throws JSONException {
        c.send(msg("error").put("code", code).put("message", message).put("rid", rid));
    }

    private static JSONObject msg(String type) throws JSONException {
        return new JSONObject().put("t", type);
    }

    private static final class Pass {
        final String id;
        final String name;
        final long expiresAt;

        Pass(String id, String name, long expiresAt) {
            this.id = id;
            this.name = name;
            this.expiresAt = expiresAt;
        }
    }

    private static final class Lobby {
        final String code;
        final int max;
        String hostId;
        final Map<String, Member> members = new LinkedHashMap<>();

        Lobby(String code, int max, String hostId) {
            this.code = code;
            this.max = max;
            this.hostId = hostId;
        }
    }

    private static final class Member {
        final String id;
        final String name;
        final String key;
        final Lobby lobby;
        /** Null while the member is away. */
        Conn conn;

        Member(String id, String name, String key, Lobby lobby) {
            this.id = id;
            this.name = name;
            this.key = key;
            this.lobby = lobby;
        }
    }

    /** One player's connection; frames go out unmasked, one writer at a time. */
    private static final class Conn {
        final OutputStream out;
        final String id;
        final String name;
        /** Where this connection is in a lobby; null outside one. */
        Member member;
        private boolean closing;

        Conn(OutputStream out, String id, String name) {
            this.out = out;
            this.id = id;
            this.name = name;
        }

        void send(JSONObject message) {
            frame(1, message.toString().getBytes(StandardCharsets.UTF_8));
        }

        /** Sends a close frame once; the reader ends the connection when the answer comes. */
        synchronized void close(int code) {
            if (!closing) {
                frame(8, new byte[] {(byte) (code >> 8), (byte) code});
                closing = true;
            }
        }

        synchronized void frame(int opcode, byte[] payload) {
            if (closing) {
                return;
            }
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final int len = payload.length;
            bytes.write(0x80 | opcode);
            // Lengths of 126 and up always take the two-byte form, while RFC 6455 gives payloads
            // of 65536 bytes or more an eight-byte length.
            if (len < 126) {
                bytes.write(len);
            } else {
                bytes.write(126);
                bytes.write(len >> 8);
                bytes.write(len);
            }
            bytes.write(payload, 0, len);
            try {
                out.write(bytes.toByteArray());
                out.flush();
            } catch (IOException gone) {
                closing = true;
            }
        }
    }
}
