/*
 * A female user's treat-me button, once confirmed, leaves one unread conversation from her with
 * the man searched nearby.
 */
package com.quarodex.mytreat;

import static org.junit.Assert.assertEquals;

import org.ixvetec.common.Shared;
import org.json.JSONObject;
import org.junit.Test;

/** A female user's treat-me reaches the men nearby. */
public class TreatMeTest extends AppHost {

    @Test
    public void treatMeSendsToNearbyMen() throws Exception {
        device("dev-m", "male", 35.001, 139.0);
        register("female");
        search(35.0, 139.0);
        tap(R.id.btn_title_right);
        assertEquals("近くにいる人に、「おごって♡」を伝えます", message());
        ok();
        until(() -> false);
        // Read from dev-m's side through the server: one conversation, from this user, with one
        // unread message.
        JSONObject[] talks = Shared.safe_get_array(call("dev-m", "conversations"), "conversations");
        assertEquals(1, talks.length);
        assertEquals(myId(), Shared.safe_get(talks[0], "otherUserId"));
        assertEquals(1, Shared.safe_get_int(talks[0], "numberOfUnreadMessages"));
    }
}
