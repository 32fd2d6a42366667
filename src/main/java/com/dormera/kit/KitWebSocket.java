/*
 * Runs a client WebSocket over a plain or TLS socket. connect() resolves the address, wraps it in
 * TLS where asked, sends the HTTP upgrade and checks the 101 answer before it starts two daemon
 * threads. Sends are framed and masked on the calling thread and put on the shared outbox, and the
 * queued counter bounds how many bytes may wait there; only the writer thread drains it to the
 * stream. The reader thread turns incoming frames into whole messages through FrameReader, answers
 * pings and close frames by pushing onto the same queue, and reports the end once through the
 * ended flag. The writer stops only on the STOP marker, so every path that ends the connection
 * offers STOP after any last frame.
 */
package com.dormera.kit;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The client end of a WebSocket connection to the relay.
 *
 * <p>After the HTTP upgrade, one thread writes queued frames and another reads whole messages and
 * hands them to the {@link Listener}.</p>
 */
final class KitWebSocket {

    /**
     * Both message callbacks run on the reader loop, so a slow listener also delays the pong
     * replies and all further reads.
     */
    interface Listener {
        /** Runs on the socket's reader thread. */
        void onText(String text);

        /**
         * Receives the reassembled payload array itself, which the reader neither keeps nor reuses
         * after the call.
         */
        void onBinary(byte[] data);

        /** Called once, when the connection ends, whether asked to or not. */
        void onClosed(final int code, final String reason);
    }

    // region Constants

    // The opcodes, so the write sites read as what they send rather than as numbers.
    static final int OP_CONTINUATION = 0;
    static final int OP_TEXT = 1;
    static final int OP_BINARY = 2;
    static final int OP_CLOSE = 8;
    static final int OP_PING = 9;
    static final int OP_PONG = 10;

    /** The largest message accepted from the relay. */
    static final int MAX_MESSAGE_BYTES = 64 * 1024;

    /**
     * The most frame bytes that may wait for the writer. A message that would go beyond it is not
     * queued, and {@link #sendText} and {@link #sendBinary} report that.
     */
    static final long MAX_QUEUED_BYTES = 256 * 1024;

    // Timeout for connecting and the handshake, and for reading once the connection is open.
    static final int CONNECT_TIMEOUT_MS = 10_000;
    /**
     * Once the connection is open, a read that waits this long throws, and the reader reports 1006
     * unless closing was already set; the relay must send something more often than this.
     */
    static final int READ_TIMEOUT_MS = 40_000;

    /**
     * Appended to the client's key text before hashing in acceptFor; the relay must use the same
     * string for its Accept to match.
     */
    private static final String GUID =
            "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset ASCII = Charset.forName("US-ASCII");

    /**
     * Queued to make the writer flush and stop.
     *
     * <p>Compared by identity. A real frame is never empty, so identity is safe.</p>
     */
    private static final byte[] STOP = new byte[0];

    // endregion

    // region State

    private final URI uri;
    /**
     * Extra request headers for the upgrade; handshakeRequest strips CR and LF from their values
     * and writes their names as given.
     */
    private final Map<String, String> headers;
    private final Listener listener;

    private final SecureRandom random = new SecureRandom();
    /**
     * Unbounded queue of finished frames for the writer; the byte limit is kept by hand through
     * queued, not by the queue.
     */
    private final LinkedBlockingQueue<byte[]> outbox = new LinkedBlockingQueue<byte[]>();
    /**
     * Bytes of frames offered to outbox and not yet written: raised before each offer, lowered by
     * the writer after each write.
     */
    private final AtomicLong queued = new AtomicLong();
    /**
     * Set once when the reader finishes, so onClosed runs only once and every later send is
     * refused.
     */
    private final AtomicBoolean ended = new AtomicBoolean();
    /**
     * Set by close, abort or a peer's close frame; once set, sends are refused and pings are no
     * longer answered.
     */
    private volatile boolean closing;
    /**
     * Replaced by the TLS socket after wrapping, so close and abort always shut the outermost
     * socket.
     */
    private volatile Socket socket;

    // endregion

    // region Lifecycle

    KitWebSocket(final URI uri, final Map<String, String> headers, final Listener listener) {
        this.uri = uri;
        this.headers = headers;
        this.listener = listener;
    }

    /**
     * Connects, and returns when the {@code 101} has arrived.
     *
     * <p>Throws {@link HandshakeException} when the relay answered but did not agree to the upgrade,
     * with the status it gave. Throws {@link IOException} when the network failed.</p>
     */
    void connect() throws IOException {
        // The scheme is compared ignoring case; a missing or other scheme throws before any socket
        // is made.
        final String scheme = uri.getScheme() == null
                ? ""
                : uri.getScheme().toLowerCase(Locale.ROOT);
        final boolean tls;
        if ("wss".equals(scheme)) {
            tls = true;
        } else if ("ws".equals(scheme)) {
            tls = false;
        } else {
            throw new IOException("not a WebSocket address");
        }

        final String host = uri.getHost();
        if (host == null) {
            throw new IOException("no host");
        }
        final int port = uri.getPort() > 0 ? uri.getPort() : (tls ? 443 : 80);

        Socket sock = new Socket();
        // Stored before connecting, so an abort from another thread during the connect can already
        // close it.
        this.socket = sock;
        try {
            sock.setTcpNoDelay(true);
            sock.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            if (tls) {
                sock = secure(sock, host, port);
            }
            this.socket = sock;
            // The handshake answer is read under the shorter connect timeout; it becomes
            // READ_TIMEOUT_MS only after the 101 is checked.
            sock.setSoTimeout(CONNECT_TIMEOUT_MS);

            // A fresh random 16-byte key for each connection; the relay's Accept must be derived
            // from its encoded text.
            final byte[] key = new byte[16];
            random.nextBytes(key);
            final String keyText = Base64.getEncoder().encodeToString(key);

            final OutputStream out = sock.getOutputStream();
            out.write(handshakeRequest(uri, host, port, tls, keyText, headers).getBytes(UTF8));
            // Flushed so the whole request is on the wire before the answer is awaited.
            out.flush();

            final InputStream in = sock.getInputStream();
            // readHead stops exactly at the blank line, so frame bytes the relay sends right after
            // stay in the stream for the reader thread.
            checkHandshake(readHead(in), keyText);

            sock.setSoTimeout(READ_TIMEOUT_MS);
            // Threads start only after a good handshake, and each is handed one of the same
            // streams used for it.
            startThreads(in, out);
        } catch (final IOException | RuntimeException e) {
            // Any failure, a HandshakeException or a runtime error from the TLS layer included,
            // closes whichever socket exists and rethrows, so no thread is started.
            closeQuietly(sock);
            throw e;
        }
    }

    /**
     * Queues a message. {@code false} when it does not go: the connection is closing or gone, or the
     * queue is full.
     */
    boolean sendText(final String text) {
        // Encoded as UTF-8 before framing; the queue limit counts the framed bytes, header and
        // mask included.
        return enqueue(OP_TEXT, text.getBytes(UTF8));
    }

    boolean sendBinary(final byte[] data) {
        return enqueue(OP_BINARY, data);
    }

    /**
     * Framing and masking happen on the calling thread, so the writer only copies finished bytes
     * to the stream.
     */
    private boolean enqueue(final int opcode, final byte[] payload) {
        if (closing || ended.get()) {
            return false;
        }
        final byte[] bytes = frame(opcode, payload, mask());
        // Reserving first and rolling back on overflow stops two threads from both passing the
        // check on the same free space; e.g. with 260,000 bytes queued, a 3,000-byte frame gives
        // 263,000, over 262,144, so it is refused and subtracted back.
        if (queued.addAndGet(bytes.length) > MAX_QUEUED_BYTES) {
            // Refused, so counted back out.
            queued.addAndGet(-bytes.length);
            return false;
        }
        // offer on this unbounded queue always succeeds, so its result needs no check.
        outbox.offer(bytes);
        return true;
    }

    /**
     * The bytes the writer has been given and not yet sent.
     *
     * <p>Counted down only after the stream has taken them, so a stuck peer makes this grow.</p>
     */
    long queuedBytes() {
        return queued.get();
    }

    /**
     * Queues a close frame and then a stop, so the writer sends everything queued before it and then
     * ends.
     *
     * <p>A backstop closes the socket after a second in case the peer has stopped reading.</p>
     */
    void close(final int code, final String reason) {
        // A second call, or one after the peer's close frame has set closing, does nothing.
        if (closing) {
            return;
        }
        closing = true;

        final byte[] reasonBytes = reason == null ? new byte[0] : reason.getBytes(UTF8);
        // The reason is cut to 120 bytes so the payload with its 2-byte code stays within the
        // 125-byte control frame limit; e.g. code 1000 with "bye" gives 03 E8 followed by those
        // three bytes.
        final byte[] payload = new byte[2 + Math.min(reasonBytes.length, 120)];
        payload[0] = (byte) (code >> 8);
        payload[1] = (byte) code;
        System.arraycopy(reasonBytes, 0, payload, 2, payload.length - 2);
        // Pushed, not enqueued: enqueue would refuse it now that closing is set, and a full queue
        // must not keep the goodbye out.
        push(frame(OP_CLOSE, payload, mask()));

        // STOP goes after the close frame, so the writer writes the goodbye and then returns.
        outbox.offer(STOP);

        // Closes the socket even if the writer never gets to finish.
        final Socket s = socket;
        // Uses the socket as read before the sleep; if it was never set, closeQuietly ignores the
        // null. A daemon, so it never holds the process open.
        final Thread killer = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000L);
                } catch (final InterruptedException e) {
                    // Still going to close.
                }
                closeQuietly(s);
            }
        }, "DormeraWsClose");
        killer.setDaemon(true);
        killer.start();
    }

    /** Drops the connection without a goodbye. */
    void abort() {
        // With closing set, the reader's failure on the closed socket is reported as 1000 "closed"
        // rather than 1006.
        closing = true;
        // STOP lets the writer leave take() even when the queue is empty.
        outbox.offer(STOP);
        closeQuietly(socket);
    }

    /** Queues a frame the protocol sends itself — a pong, a goodbye — counted but never refused. */
    private void push(final byte[] bytes) {
        // Counted so queuedBytes stays right, since the writer subtracts every frame it writes.
        queued.addAndGet(bytes.length);
        outbox.offer(bytes);
    }

    /**
     * A fresh random four-byte mask for each frame, as a client must send.
     */
    private byte[] mask() {
        final byte[] m = new byte[4];
        random.nextBytes(m);
        return m;
    }

    // endregion

    // region Threads

    private void startThreads(final InputStream in, final OutputStream out) {
        // Both threads are daemons, so an open connection never keeps the JVM alive; the reader
        // uses only in and the writer only out.
        final Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                read(in);
            }
        }, "DormeraWsRead");
        final Thread writer = new Thread(new Runnable() {
            @Override
            public void run() {
                write(out);
            }
        }, "DormeraWsWrite");
        reader.setDaemon(true);
        writer.setDaemon(true);
        reader.start();
        writer.start();
    }

    /** The only thread that writes to the socket. Calling threads never block on the network. */
    private void write(final OutputStream out) {
        try {
            while (true) {
                // take blocks until a frame or STOP arrives; the queue is the only hand-off
                // between callers and the stream.
                final byte[] bytes = outbox.take();
                // Identity check against the shared empty array; every frame carries at least its
                // header, so none is mistaken for it.
                if (bytes == STOP) {
                    out.flush();
                    return;
                }
                out.write(bytes);
                // Lowered only after write returns, so a peer that stops reading leaves the bytes
                // counted until enqueue starts refusing.
                queued.addAndGet(-bytes.length);
                // Flush when there is nothing more waiting, so a burst goes out as one write.
                if (outbox.isEmpty()) {
                    out.flush();
                }
            }
        } catch (final IOException | InterruptedException e) {
            // A failed write or an interrupt closes the socket, which makes the reader fail and
            // report the end; the writer never calls the listener.
            closeQuietly(socket);
        }
    }

    private void read(final InputStream in) {
        // These defaults report a lost connection; only a close frame, or a read failure after
        // closing, replaces them.
        int code = 1006;
        String reason = "connection lost";
        try {
            // Fragment state lives in this FrameReader, used only by this thread, and persists
            // across calls to next.
            final FrameReader frames = new FrameReader(in, MAX_MESSAGE_BYTES);
            while (true) {
                final Frame frame = frames.next();
                if (frame.opcode == OP_PING) {
                    if (!closing) {
                        // The pong echoes the ping's payload, and is pushed so a full queue never
                        // refuses it.
                        push(frame(OP_PONG, frame.payload, mask()));
                    }
                } else if (frame.opcode == OP_PONG) {
                    // Unsolicited pongs are ignored.
                } else if (frame.opcode == OP_CLOSE) {
                    // The code is the first two payload bytes, big-endian, e.g. 03 E8 gives 1000;
                    // a close with no payload reports 1005.
                    code = frame.payload.length >= 2
                            ? ((frame.payload[0] & 0xFF) << 8) | (frame.payload[1] & 0xFF) : 1005;
                    reason = frame.payload.length > 2
                            ? new String(frame.payload, 2, frame.payload.length - 2, UTF8) : "";
                    if (!closing) {
                        // Agree, once. The frame goes out before the stop: both end up in the queue,
                        // so the goodbye is on the stream before the stream goes anywhere.
                        closing = true;
                        // The reply repeats the peer's code without its reason; an empty close is
                        // answered with an empty one.
                        final byte[] reply = frame.payload.length >= 2
                                ? new byte[]{frame.payload[0], frame.payload[1]} : new byte[0];
                        push(frame(OP_CLOSE, reply, mask()));
                        outbox.offer(STOP);
                    }
                    // Reading ends after a close frame; the finally block still waits, stops the
                    // writer and closes the socket.
                    return;
                } else if (frame.opcode == OP_TEXT) {
                    // Decoded as UTF-8; malformed bytes are replaced rather than refused.
                    listener.onText(new String(frame.payload, UTF8));
                } else if (frame.opcode == OP_BINARY) {
                    listener.onBinary(frame.payload);
                }
            }
        } catch (final IOException e) {
            // A read failure after closing is the expected end of a close or abort, so it is
            // reported as a normal 1000.
            if (closing) {
                code = 1000;
                reason = "closed";
            }
            // Else: the network, or a frame we will not accept. 1006.
        } finally {
            // Let the goodbye reach a host that is listening before the stream goes down under it.
            try {
                // Gives the writer a moment to send a queued close reply before the socket is
                // shut.
                Thread.sleep(50L);
            } catch (final InterruptedException e) {
                // Happy to proceed straight away.
            }
            // Offered again so the writer stops on every path; an extra STOP after the writer has
            // left just stays queued.
            outbox.offer(STOP);
            closeQuietly(socket);
            // compareAndSet lets only one ending run onClosed, and the flag it sets makes enqueue
            // refuse from then on.
            if (ended.compareAndSet(false, true)) {
                listener.onClosed(code, reason);
            }
        }
    }

    // endregion

    // region TLS

    /**
     * Wraps a connected socket in TLS.
     *
     * <p>Off Android the host name is checked inside the TLS handshake; on Android it is checked
     * afterwards with the platform's default hostname verifier.</p>
     */
    private static Socket secure(final Socket plain, final String host, final int port)
            throws IOException {
        // Layered over the already connected socket; autoClose true makes closing the TLS socket
        // close the plain one too.
        final SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                .createSocket(plain, host, port, true);
        final boolean android = onAndroid();
        if (!android) {
            final SSLParameters params = ssl.getSSLParameters();
            // With the HTTPS algorithm set, the handshake itself fails when the certificate does
            // not match host.
            params.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(params);
        }
        ssl.setSoTimeout(CONNECT_TIMEOUT_MS);
        // Started here so certificate failures surface inside connect, not on the first write.
        ssl.startHandshake();
        // On Android the name is checked after the handshake, and a mismatch closes the socket
        // before the error is thrown.
        if (android
                && !HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ssl.getSession())) {
            closeQuietly(ssl);
            throw new SSLPeerUnverifiedException("the relay's certificate is not for " + host);
        }
        return ssl;
    }

    /**
     * Android is detected by whether android.os.Build can be loaded.
     */
    private static boolean onAndroid() {
        try {
            Class.forName("android.os.Build");
            return true;
        } catch (final ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Takes null because socket may not be set yet; close errors are dropped since every caller is
     * already ending the connection.
     */
    static void closeQuietly(final Socket s) {
        if (s == null) {
            return;
        }
        try {
            s.close();
        } catch (final IOException ignored) {
        }
    }

    // endregion

    // region Handshake (pure)

    /** A relay that spoke and did not agree. */
    static final class HandshakeException extends IOException {
        final int status;

        HandshakeException(final int status, final String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * Checks the answer: status {@code 101}, an {@code Upgrade: websocket} header and the
     * {@code Sec-WebSocket-Accept} that matches the key.
     */
    static void checkHandshake(final String head, final String keyText) throws IOException {
        // The answer is split on CRLF; the status line's second word is the code, e.g. "HTTP/1.1
        // 101 Switching Protocols" gives 101.
        final String[] lines = head.split("\r\n");
        final String[] status = lines[0].split(" ", 3);
        int code = 0;
        try {
            // A missing or non-numeric code stays 0 and is reported as status 0.
            code = status.length >= 2 ? Integer.parseInt(status[1]) : 0;
        } catch (final NumberFormatException ignored) {
        }
        if (code != 101) {
            throw new HandshakeException(code, "the relay answered " + code);
        }

        String accept = null;
        boolean upgrade = false;
        // Names are compared lower-cased and values trimmed; lines without a colon, such as the
        // trailing blank one, are skipped, and a repeated Accept header keeps its last value.
        for (int i = 1; i < lines.length; i++) {
            final int colon = lines[i].indexOf(':');
            if (colon <= 0) {
                continue;
            }
            final String name = lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT);
            final String value = lines[i].substring(colon + 1).trim();
            if (name.equals("sec-websocket-accept")) {
                accept = value;
            }
            if (name.equals("upgrade") && value.equalsIgnoreCase("websocket")) {
                upgrade = true;
            }
        }
        // A 101 without both is still refused, with status 101, so callers can tell it apart from
        // a status refusal.
        if (!upgrade || !acceptFor(keyText).equals(accept)) {
            throw new HandshakeException(code, "not a WebSocket answer");
        }
    }

    /** The {@code Accept} a key must be answered with, which proves the relay read the question. */
    static String acceptFor(final String keyText) {
        try {
            // The key text plus GUID, as ASCII, is hashed with SHA-1 and encoded with standard
            // Base64, padding included; checkHandshake needs the relay's Accept to equal this exactly.
            final MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            return Base64.getEncoder().encodeToString(sha1.digest(
                    (keyText + GUID).getBytes(ASCII)));
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Up to and including the blank line that ends the answer. */
    static String readHead(final InputStream in) throws IOException {
        // Reads one byte at a time so nothing past the blank line is consumed and lost to the
        // frame reader.
        final ByteArrayOutputStream head = new ByteArrayOutputStream();
        // Counts how much of CR LF CR LF has been seen in a row.
        int matched = 0;
        while (matched < 4) {
            final int b = in.read();
            if (b < 0) {
                throw new EOFException("the relay closed the connection");
            }
            head.write(b);
            // Caps the answer at 8192 bytes, so a relay that never ends its header cannot grow the
            // buffer without bound.
            if (head.size() > 8192) {
                throw new IOException("handshake answer too long");
            }
            if ((b == '\r' && (matched == 0 || matched == 2))
                    || (b == '\n' && (matched == 1 || matched == 3))) {
                matched++;
            } else {
                // A mismatch resets the count, except that a CR starts a new match; e.g. CR LF CR
                // CR leaves 1, and a following LF CR LF completes it.
                matched = b == '\r' ? 1 : 0;
            }
        }
        return new String(head.toByteArray(), ASCII);
    }

    static String handshakeRequest(final URI uri, final String host, final int port,
                                   final boolean tls, final String keyText,
                                   final Map<String, String> headers) {
        // Raw path and query are sent still percent-encoded; an empty path becomes "/".
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty()
                ? "/"
                : uri.getRawPath();
        if (uri.getRawQuery() != null) {
            path = path + "?" + uri.getRawQuery();
        }
        final boolean defaultPort = tls ? port == 443 : port == 80;
        final StringBuilder sb = new StringBuilder();
        sb.append("GET ").append(path).append(" HTTP/1.1\r\n");
        sb.append("Host: ").append(host).append(defaultPort ? "" : ":" + port).append("\r\n");
        sb.append("Upgrade: websocket\r\nConnection: Upgrade\r\n");
        sb.append("Sec-WebSocket-Key: ").append(keyText).append("\r\n");
        sb.append("Sec-WebSocket-Version: 13\r\n");
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // No value of ours may end the request by mistake.
            final String value = header.getValue().replace("\r", "").replace("\n", "");
            sb.append(header.getKey()).append(": ").append(value).append("\r\n");
        }
        // The empty line ends the header block.
        sb.append("\r\n");
        return sb.toString();
    }

    // endregion

    // region Frames (pure, server-direction)

    /** Builds one masked frame, as a client must send it. */
    static byte[] frame(final int opcode, final byte[] payload, final byte[] mask) {
        final int len = payload.length;
        // Header size by length: under 126 fits in the second byte, under 65536 takes a 2-byte
        // extension, anything larger an 8-byte one; e.g. a 300-byte payload gets 4 header bytes
        // plus 4 mask bytes, 308 in all.
        final int header = len < 126 ? 2 : (len < 65536 ? 4 : 10);
        final byte[] out = new byte[header + 4 + len];
        // FIN is always set, so every frame sent is a whole message; the opcode fills the low four
        // bits.
        out[0] = (byte) (0x80 | opcode);
        if (len < 126) {
            // The second byte's high bit marks the payload as masked.
            out[1] = (byte) (0x80 | len);
        } else if (len < 65536) {
            out[1] = (byte) (0x80 | 126);
            out[2] = (byte) (len >> 8);
            out[3] = (byte) len;
        } else {
            out[1] = (byte) (0x80 | 127);
            final long n = len;
            for (int i = 0; i < 8; i++) {
                out[2 + i] = (byte) (n >> (8 * (7 - i)));
            }
        }
        System.arraycopy(mask, 0, out, header, 4);
        for (int i = 0; i < len; i++) {
            // Each payload byte is XORed with the mask byte at its position modulo four.
            out[header + 4 + i] = (byte) (payload[i] ^ mask[i & 3]);
        }
        return out;
    }

    /** One incoming control frame or whole message. */
    static final class Frame {
        final int opcode;
        final byte[] payload;

        Frame(final int opcode, final byte[] payload) {
            this.opcode = opcode;
            this.payload = payload;
        }
    }

    /**
     * Reads messages, not frames, reassembling fragmented ones.
     *
     * <p>Refuses what it will not understand: extension bits, a frame from the server with its mask
     * bit set, a fragmented control frame or one over 125 bytes, an unknown opcode, or a message over
     * the limit.</p>
     */
    static final class FrameReader {

        private final InputStream in;
        private final int max;
        /**
         * Fragments of the message in progress; null between messages.
         */
        private ByteArrayOutputStream message;
        /**
         * The opcode of the first fragment, which the whole message takes.
         */
        private int messageOp = -1;

        FrameReader(final InputStream in, final int max) {
            this.in = in;
            this.max = max;
        }

        /** One whole message. The length is checked before the bytes are taken, so it cannot be forced. */
        Frame next() throws IOException {
            while (true) {
                final int b0 = readByte();
                final int b1 = readByte();
                final boolean fin = (b0 & 0x80) != 0;
                // Any of the three reserved bits set refuses the frame.
                if ((b0 & 0x70) != 0) {
                    throw new IOException("unexpected extension bits");
                }
                final int opcode = b0 & 0x0F;
                if ((b1 & 0x80) != 0) {
                    throw new IOException("a server must not mask frames");
                }
                long len = b1 & 0x7F;
                if (len == 126) {
                    // A 16-bit length, read big-endian from the next two bytes.
                    len = (readByte() << 8) | readByte();
                } else if (len == 127) {
                    len = 0;
                    // A 64-bit length; a set top bit makes it negative, which the check below
                    // refuses.
                    for (int i = 0; i < 8; i++) {
                        len = (len << 8) | readByte();
                    }
                }
                // Checked before allocating, so a claimed huge length throws without reading or
                // allocating its body.
                if (len < 0 || len > max) {
                    throw new IOException("message too large");
                }
                final byte[] payload = readFully((int) len);

                // Control frames may arrive between fragments; they return at once and leave the
                // message in progress untouched.
                if (opcode >= 8) {
                    if (!fin || len > 125) {
                        throw new IOException("bad control frame");
                    }
                    return new Frame(opcode, payload);
                }
                if (opcode == OP_CONTINUATION) {
                    if (message == null) {
                        throw new IOException("continuation without a message");
                    }
                } else if (opcode == OP_TEXT || opcode == OP_BINARY) {
                    if (message != null) {
                        throw new IOException("new message inside a fragmented one");
                    }
                    message = new ByteArrayOutputStream();
                    messageOp = opcode;
                } else {
                    throw new IOException("unknown opcode");
                }
                message.write(payload);
                // The running total is checked too, since each fragment alone can be under max
                // while the message is not.
                if (message.size() > max) {
                    throw new IOException("message too large");
                }
                // State is cleared when the message completes, so the next TEXT or BINARY frame
                // may start one.
                if (fin) {
                    final Frame whole = new Frame(messageOp, message.toByteArray());
                    message = null;
                    messageOp = -1;
                    return whole;
                }
            }
        }

        private int readByte() throws IOException {
            final int b = in.read();
            if (b < 0) {
                throw new EOFException();
            }
            return b;
        }

        private byte[] readFully(final int n) throws IOException {
            final byte[] out = new byte[n];
            int off = 0;
            while (off < n) {
                // read may return fewer bytes than asked, so it loops until all n have arrived.
                final int r = in.read(out, off, n - off);
                if (r < 0) {
                    throw new EOFException();
                }
                off += r;
            }
            return out;
        }
    }

    // endregion
}
