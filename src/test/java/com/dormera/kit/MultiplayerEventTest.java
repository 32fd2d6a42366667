/*
 * Checks MultiplayerEvent.toJson: the boolean flag is written under the name its type uses, byte
 * data as URL-safe Base64 without padding, and list items as a nested JSON array.
 */
package com.dormera.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;

public class MultiplayerEventTest {

    @Test
    public void theFlagIsNamedByTheType() throws Exception {
        final JSONObject lost =
                new JSONObject(MultiplayerEvent.disconnected("lost", true).toJson());
        assertEquals(true, lost.get("reconnecting"));
        assertFalse(lost.has("direct"));

        final JSONObject message = new JSONObject(new MultiplayerEvent(MultiplayerEvent.MESSAGE,
                "p1", null, null, new byte[] {(byte) 0xfb, (byte) 0xff}, null, true, null, null,
                null, null).toJson());
        assertEquals(true, message.get("direct"));
        // 0xfb 0xff gives the bits 111110 111111 1111, padded to 62, 63 and 60: '-', '_' and '8',
        // with no '=' after.
        assertEquals("-_8", message.get("data"));
    }

    @Test
    public void itemsNestAsAnArray() throws Exception {
        final JSONObject friends = new JSONObject(MultiplayerEvent.list(MultiplayerEvent.FRIENDS,
                "[{\"id\":\"a\"}]").toJson());
        assertEquals("a", friends.getJSONArray("items").getJSONObject(0).get("id"));
    }
}
