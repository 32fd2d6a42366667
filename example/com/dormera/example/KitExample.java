/*
 * A game's use of the kit, run on Robolectric's device: the setup does the device's part (the
 * stand-in Dormera app, this game's signing certificate, the stand-in Relay), then two players use
 * only the kit's public classes: a licence check, then a lobby that both join, talk in and leave.
 * Every event is printed as the player's name and the event's JSON. Run it with
 * mvn -q test -Dtest=KitExample
 */
package com.dormera.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;

import com.dormera.kit.DormeraKit;
import com.dormera.kit.Multiplayer;
import com.dormera.kit.MultiplayerEvent;
import com.dormera.stub.ConsoleProvider;
import com.dormera.stub.DormeraApp;
import com.dormera.stub.Relay;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: one licence check and one lobby for two players.
 */
@RunWith(RobolectricTestRunner.class)
public class KitExample {

    /** One player's game: its Multiplayer, printing each event it hears. */
    private static final class Game {
        final LinkedBlockingQueue<MultiplayerEvent> events = new LinkedBlockingQueue<>();
        final Multiplayer multiplayer;

        Game(Context context, String name) {
            multiplayer = new Multiplayer(context, event -> {
                System.out.println(name + " " + event.toJson());
                events.add(event);
            });
        }

        /** Waits for the next event of this type. */
        void await(String type) throws InterruptedException {
            MultiplayerEvent event;
            do {
                event = events.poll(10, TimeUnit.SECONDS);
            } while (event != null && !event.type.equals(type));
            if (event == null) {
                throw new IllegalStateException("no " + type);
            }
        }
    }

    @Test
    public void run() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // The device's part.
        DormeraApp.install();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(
                context.getPackageName()).signatures = new Signature[] {new Signature("c0ffee")};
        try (Relay relay = new Relay()) {
            ConsoleProvider.useRelay(relay);

            // The game's part: its licence first.
            final LinkedBlockingQueue<String> licence = new LinkedBlockingQueue<>();
            DormeraKit.checkLicence(context, (status, message, granted) ->
                    licence.add("licence " + status + ": " + message));
            System.out.println(licence.poll(10, TimeUnit.SECONDS));

            // Two players, each signed in on the Dormera app when its game connects.
            ConsoleProvider.signIn("p-ann", "Ann");
            final Game ann = new Game(context, "Ann");
            ann.multiplayer.connect();
            ann.await(MultiplayerEvent.CONNECTED);
            ConsoleProvider.signIn("p-bob", "Bob");
            final Game bob = new Game(context, "Bob");
            bob.multiplayer.connect();
            bob.await(MultiplayerEvent.CONNECTED);

            ann.multiplayer.createLobby(4);
            ann.await(MultiplayerEvent.LOBBY);
            final String code = ann.multiplayer.lobbyCode();
            System.out.println("lobby code " + code);
            bob.multiplayer.joinLobby(code);
            bob.await(MultiplayerEvent.LOBBY);
            ann.await(MultiplayerEvent.PLAYER_JOINED);

            ann.multiplayer.sendText(null, "Hello, everyone!");
            bob.await(MultiplayerEvent.MESSAGE);
            bob.multiplayer.send(ann.multiplayer.myId(), new byte[] {1, 2, 3});
            ann.await(MultiplayerEvent.MESSAGE);

            bob.multiplayer.leaveLobby();
            bob.await(MultiplayerEvent.LEFT_LOBBY);
            ann.await(MultiplayerEvent.PLAYER_LEFT);
            for (Game game : new Game[] {ann, bob}) {
                game.multiplayer.disconnect();
                game.await(MultiplayerEvent.DISCONNECTED);
                game.multiplayer.shutdown();
            }
        }
    }
}
