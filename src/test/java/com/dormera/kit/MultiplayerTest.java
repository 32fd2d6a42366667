/*
 * Drives several Multiplayer instances against the ConsoleProvider and Relay from
 * com.dormera.stub, set up again for each test, and checks the events each game hears. Each Player
 * queues its events and reads them with next(), which passes over other types. The console answers
 * for whichever player was signed in last, so a test signs a player in before that player's
 * console calls. stop() shuts every Player down and closes the Relay.
 */
package com.dormera.kit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dormera.stub.ConsoleProvider;
import com.dormera.stub.DormeraApp;
import com.dormera.stub.Relay;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Multiplayer as a game uses it, through the stand-in console and Relay. */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerTest {

    private Relay relay;
    /**
     * Every Player adds itself here so stop() can shut all of them down.
     */
    private final List<Player> players = new ArrayList<>();

    /** One game's Multiplayer and the events it heard. */
    private final class Player {
        final LinkedBlockingQueue<MultiplayerEvent> events = new LinkedBlockingQueue<>();
        /**
         * The kit's threads add to a LinkedBlockingQueue while the test thread waits in poll.
         */
        final Multiplayer mp = new Multiplayer(RuntimeEnvironment.getApplication(), events::add);
        final String id;

        Player(String id) {
            this.id = id;
            players.add(this);
        }

        /** The next event of this type, passing over others. */
        MultiplayerEvent next(String type) throws InterruptedException {
            while (true) {
                // Events of other types are dropped for good, so a later next() for them cannot
                // find them; ten seconds with nothing fails the test, naming the type and player.
                final MultiplayerEvent e = events.poll(10, TimeUnit.SECONDS);
                assertNotNull("no " + type + " for " + id, e);
                if (e.type.equals(type)) {
                    return e;
                }
            }
        }
    }

    @Before
    public void start() throws Exception {
        DormeraApp.install();
        relay = new Relay();
        ConsoleProvider.useRelay(relay);
    }

    @After
    public void stop() throws Exception {
        for (Player p : players) {
            p.mp.shutdown();
        }
        relay.close();
    }

    /** Signs the player in on the console; the console's calls answer for whoever is signed in. */
    private Player connected(String id) throws InterruptedException {
        // The name is the id in upper case, so ann connects as ANN.
        ConsoleProvider.signIn(id, id.toUpperCase());
        final Player p = new Player(id);
        p.mp.connect();
        p.next(MultiplayerEvent.CONNECTED);
        return p;
    }

    /** a hosts a lobby for four and b joins it. */
    private String lobbyOf(Player a, Player b) throws InterruptedException {
        a.mp.createLobby(4);
        a.next(MultiplayerEvent.LOBBY);
        b.mp.joinLobby(a.mp.lobbyCode());
        b.next(MultiplayerEvent.LOBBY);
        a.next(MultiplayerEvent.PLAYER_JOINED);
        // lobbyCode() shows the code as ABCD-EFGH; without the dash it is the form the Relay's
        // closeLobby takes.
        return a.mp.lobbyCode().replace("-", "");
    }

    @Test
    public void connectsAsTheSignedInPlayer() throws Exception {
        ConsoleProvider.signIn("ann", "Ann");
        final Player ann = new Player("ann");
        ann.mp.connect();
        final MultiplayerEvent e = ann.next(MultiplayerEvent.CONNECTED);
        assertEquals("ann", e.playerId);
        assertEquals("Ann", e.playerName);
        assertEquals("OPEN", ann.mp.state());

        // With nobody signed in the connect fails with signed_out, heard first as an ERROR and
        // then as the DISCONNECTED reason.
        ConsoleProvider.signIn(null, null);
        final Player nobody = new Player("nobody");
        nobody.mp.connect();
        assertEquals("signed_out", nobody.next(MultiplayerEvent.ERROR).error);
        assertEquals("signed_out", nobody.next(MultiplayerEvent.DISCONNECTED).reason);
    }

    @Test
    public void createsAndJoinsByTheShownCode() throws Exception {
        final Player ann = connected("ann");
        final Player bob = connected("bob");
        // Nine is over the limit of eight, so the request is refused with bad_request.
        ann.mp.createLobby(9);
        assertEquals("bad_request", ann.next(MultiplayerEvent.ERROR).error);
        ann.mp.createLobby(4);
        final MultiplayerEvent made = ann.next(MultiplayerEvent.LOBBY);
        assertEquals("created", made.reason);
        assertEquals(RelayProtocol.formatCode(made.code), ann.mp.lobbyCode());
        // The creator is the first entry of the lobby's players.
        assertEquals("ann", new JSONArray(made.items).getJSONObject(0).getString("id"));

        // Text that is no lobby code is refused with bad_code.
        bob.mp.joinLobby("not a code");
        assertEquals("bad_code", bob.next(MultiplayerEvent.ERROR).error);
        bob.mp.joinLobby(ann.mp.lobbyCode());
        final MultiplayerEvent joined = bob.next(MultiplayerEvent.LOBBY);
        assertEquals("joined", joined.reason);
        // Events carry the raw code, without the dash that lobbyCode() adds.
        assertEquals(made.code, joined.code);
        assertEquals(2, new JSONArray(bob.mp.players()).length());
        assertEquals("bob", ann.next(MultiplayerEvent.PLAYER_JOINED).playerId);
    }

    @Test
    public void sendsTextAndBytesToAllOrOne() throws Exception {
        final Player ann = connected("ann");
        final Player bob = connected("bob");
        lobbyOf(ann, bob);
        assertTrue(ann.mp.sendText(null, "hello"));
        MultiplayerEvent e = bob.next(MultiplayerEvent.MESSAGE);
        assertEquals("hello", e.text);
        assertEquals("ann", e.playerId);
        // direct is false for a message to the whole lobby and true for one sent to a single
        // player.
        assertFalse(e.direct);
        assertTrue(ann.mp.sendText("bob", "psst"));
        assertTrue(bob.next(MultiplayerEvent.MESSAGE).direct);

        assertTrue(bob.mp.send(null, new byte[] {1, 2}));
        e = ann.next(MultiplayerEvent.MESSAGE);
        assertArrayEquals(new byte[] {1, 2}, e.data);
        assertFalse(e.direct);
        assertTrue(bob.mp.send("ann", new byte[] {3}));
        e = ann.next(MultiplayerEvent.MESSAGE);
        assertArrayEquals(new byte[] {3}, e.data);
        assertEquals("bob", e.playerId);
        assertTrue(e.direct);
    }

    @Test
    public void theHostLeavingHandsTheLobbyOn() throws Exception {
        final Player ann = connected("ann");
        final Player bob = connected("bob");
        lobbyOf(ann, bob);
        ann.mp.leaveLobby();
        ann.next(MultiplayerEvent.LEFT_LOBBY);
        assertEquals("ann", bob.next(MultiplayerEvent.PLAYER_LEFT).playerId);
        // Once the host leaves, the player left behind hears PLAYER_LEFT and then becomes host.
        assertEquals("bob", bob.next(MultiplayerEvent.HOST_CHANGED).playerId);
    }

    @Test
    public void friendsInvitesAndJoinRequests() throws Exception {
        final Player ann = connected("ann");
        final Player bob = connected("bob");
        ann.mp.createLobby(4);
        ann.next(MultiplayerEvent.LOBBY);

        // Signing ann in again makes the console's next calls answer for her; bob is signed in
        // again before his own calls.
        ConsoleProvider.signIn("ann", "ANN");
        ann.mp.requestFriends();
        assertEquals("bob", new JSONArray(ann.next(MultiplayerEvent.FRIENDS).items)
                .getJSONObject(0).getString("id"));
        ann.mp.invite("bob");
        assertEquals("bob", ann.next(MultiplayerEvent.INVITE_SENT).playerId);

        ConsoleProvider.signIn("bob", "BOB");
        bob.mp.requestInvites();
        final JSONArray invites = new JSONArray(bob.next(MultiplayerEvent.INVITES).items);
        assertEquals("ann", invites.getJSONObject(0).getString("from"));
        bob.mp.acceptInvite(invites.getJSONObject(0).getString("id"));
        assertEquals("joined", bob.next(MultiplayerEvent.LOBBY).reason);
        assertEquals(ann.mp.lobbyCode(), bob.mp.lobbyCode());

        // The console now holds a pending join code, which checkJoinRequest reports as
        // JOIN_REQUESTED.
        ConsoleProvider.askToJoin("ABCDEFGH");
        bob.mp.checkJoinRequest();
        assertEquals("ABCDEFGH", bob.next(MultiplayerEvent.JOIN_REQUESTED).code);
    }

    @Test
    public void aDroppedPlayerComesBackToItsLobby() throws Exception {
        final Player ann = connected("ann");
        final Player bob = connected("bob");
        final String code = lobbyOf(ann, bob);
        bob.mp.dropForTest();
        // A drop inside a lobby reconnects on its own and rejoins the same lobby; the other player
        // sees bob go away and come back.
        assertTrue(bob.next(MultiplayerEvent.DISCONNECTED).isReconnecting());
        bob.next(MultiplayerEvent.RECONNECTED);
        assertEquals(RelayProtocol.formatCode(code), bob.mp.lobbyCode());
        assertEquals("bob", ann.next(MultiplayerEvent.PLAYER_AWAY).playerId);
        assertEquals("bob", ann.next(MultiplayerEvent.PLAYER_BACK).playerId);

        bob.mp.dropForTest();
        bob.next(MultiplayerEvent.DISCONNECTED);
        // The lobby closes while bob is away, so he hears it as gone rather than host_ended.
        // Because next() drops other types, this also shows LOBBY_CLOSED comes before RECONNECTED,
        // after which he has no lobby.
        relay.closeLobby(code, "host_ended");
        assertEquals("gone", bob.next(MultiplayerEvent.LOBBY_CLOSED).reason);
        bob.next(MultiplayerEvent.RECONNECTED);
        assertEquals(null, bob.mp.lobbyCode());
    }

    @Test
    public void theRelayClosingOrRestarting() throws Exception {
        final Player ann = connected("ann");
        final Player bob = connected("bob");
        final String code = lobbyOf(ann, bob);
        relay.restart();
        // The restart drops both players with reason restart; both reconnect, and the lobby is
        // still there for the close below.
        assertEquals("restart", ann.next(MultiplayerEvent.DISCONNECTED).reason);
        ann.next(MultiplayerEvent.RECONNECTED);
        bob.next(MultiplayerEvent.RECONNECTED);

        relay.closeLobby(code, "host_ended");
        assertEquals("host_ended", ann.next(MultiplayerEvent.LOBBY_CLOSED).reason);
        assertEquals("host_ended", bob.next(MultiplayerEvent.LOBBY_CLOSED).reason);
    }

    @Test
    public void disconnectGoesIdle() throws Exception {
        final Player ann = connected("ann");
        ann.mp.disconnect();
        // A game's own disconnect brings no reconnect: the reason is closed and the state is IDLE
        // again.
        assertEquals("closed", ann.next(MultiplayerEvent.DISCONNECTED).reason);
        assertEquals("IDLE", ann.mp.state());
    }

    @Test
    public void shutdownDropsTheSocketsLastCallbacks() throws Exception {
        final List<Throwable> thrown = new CopyOnWriteArrayList<>();
        final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on the kit's threads after shutdown land here. The 500 ms sleep gives
        // late callbacks time to run, and finally restores the old handler for other tests.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try {
            connected("ann").mp.shutdown();
            Thread.sleep(500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(new ArrayList<Throwable>(), thrown);
    }

    @Test
    public void shutdownWhileReconnectingOpensNoSocket() throws Exception {
        final Player ann = connected("ann");
        ann.mp.createLobby(4);
        ann.next(MultiplayerEvent.LOBBY);
        ann.mp.dropForTest();
        assertTrue(ann.next(MultiplayerEvent.DISCONNECTED).isReconnecting());
        // Refused on the loop after the drop, so the retry is waiting by now.
        ann.mp.createLobby(4);
        assertEquals("not_connected", ann.next(MultiplayerEvent.ERROR).error);
        ann.mp.shutdown();
        // The retry was due 250 ms after the drop.
        Thread.sleep(1000);
        // A live thread named DormeraWsRead a second after shutdown would mean the pending retry
        // opened a socket.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            assertFalse("a socket opened after shutdown", t.getName().equals("DormeraWsRead"));
        }
    }
}
