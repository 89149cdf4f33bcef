/*
 * Covers the More screen. row switches to its tab and taps a row of one of its tables, and page
 * reads the URL the embedded browser loaded. The tests cover the help and invitation pages, the
 * Facebook invite, and hiding the profile from others.
 */
package com.quarodex.mytreat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.ixvetec.common.BrowserFragment;
import org.ixvetec.common.Shared;
import org.junit.Test;

/** The More screen. */
public class EtcTest extends AppHost {

    /**
     * table is one of the More screen's tables and index the position of the row in it.
     */
    void row(int table, int index) throws Exception {
        tap(R.id.btn_more);
        tabUntil(EtcFragment.class);
        ((ViewGroup) view(table)).getChildAt(index).performClick();
    }

    String page() throws Exception {
        // The fragment's view is cast to a group whose first child is the WebView returned by
        // onCreateView.
        return shadowOf((WebView) ((ViewGroup) tabUntil(BrowserFragment.class).getView()).getChildAt(0)).getLastLoadedUrl();
    }

    @Test
    public void helpAndOwnInvitationPagesShowInTheTabRightAfterRegistering() throws Exception {
        register("male");
        row(R.id.tableView2, 0);
        assertEquals(Define.HELPURL, page());
        row(R.id.tableView1, 0);
        String code = Shared.safe_get(call(me(), "startup"), "invitationCode");
        // The invitation page ends in this device's own code, which the server gives it on
        // startup.
        assertEquals(server.base() + "app/invite/" + code, page());
        // A new device that registers with that code gets the main page as its openURL.
        assertEquals(server.base() + "app/main", Shared.safe_get(call("dev-b", "register", "gender", "female", "invitationCode", code), "openURL"));
    }

    @Test
    public void facebookInviteAsksForLogin() throws Exception {
        register("female");
        row(R.id.tableView1, 0);
        // Without a Facebook session the invite asks for login with a for-result intent, which
        // follow keeps in requests.
        assertEquals("com.facebook.LoginActivity", nextRequest().intent.getComponent().getClassName());
    }

    @Test
    public void hidingTheProfileRemovesItFromOthersLists() throws Exception {
        register("female");
        // The search reports this device's place to the server first.
        search(35.0, 139.0);
        tap(R.id.btn_more);
        tabUntil(EtcFragment.class);
        tap(R.id.btn_disable);
        ok();
        // A condition that never holds waits out the quiet timeout, so the hide request has
        // finished.
        until(() -> false);
        String me = myId();
        device("dev-b", "male", 35.0, 139.0);
        // The nearby answer is keyed by user id; a device at the same place must not see the
        // hidden user.
        assertFalse(Shared.safe_get_object(call("dev-b", "peoplenearby", "latitude", 35.0, "longitude", 139.0), "users").has(me));
    }
}
