/*
 * Drives the nearby-people grid through the shared test host: other devices and the own
 * registration are seeded, a search runs at one fixed spot, and the grid's adapter is then checked
 * for order, page size, paging, cell size, the tap gate and the merge of server pages fed straight
 * into the fragment. The last test drags the pull-to-refresh grid by hand with motion events while
 * frames are paused, so the gesture runs on the test's clock.
 */
package com.quarodex.mytreat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.HashSet;

import org.ixvetec.common.Shared;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;

/** People nearby, with paging, and what a tap opens. */
public class PeopleTest extends AppHost {

    @Test
    public void searchListsOwnEntryFirstThenByDistanceAndPages() throws Exception {
        for (int i = 0; i < 30; i++) {
            // Even indexes are female and odd ones male, and latitude falls as i grows: dev-0 sits
            // 0.030 north of the search point and dev-29 only 0.001.
            device("dev-" + i, i % 2 == 0 ? "female" : "male", 35.0 + (30 - i) * 0.001, 139.0);
        }
        register("male");
        GridView grid = search(35.0, 139.0);
        ListAdapter people = grid.getAdapter();
        // Thirty devices plus the own entry make 31 users, but the first page holds only 24 of
        // them.
        assertEquals(24, people.getCount());
        assertEquals(myId(), Shared.safe_get((JSONObject) people.getItem(0), "id"));
        // The loop starts at 2, so it compares items 1 and 2 first and leaves the own entry at
        // index 0 out of the distance order.
        for (int i = 2; i < people.getCount(); i++) {
            assertTrue(Shared.safe_get_double((JSONObject) people.getItem(i - 1), "distance")
                    <= Shared.safe_get_double((JSONObject) people.getItem(i), "distance"));
        }

        ((PeopleFragment) tab()).loadData(true);
        // The next page arrives asynchronously, so the count is checked only once it has grown
        // past the first page.
        until(() -> people.getCount() > 24);
        assertEquals(31, people.getCount());
        // Collecting ids into a set proves the second page added nobody twice: 31 entries give 31
        // distinct ids.
        HashSet<String> ids = new HashSet<>();
        for (int i = 0; i < people.getCount(); i++) {
            ids.add(Shared.safe_get((JSONObject) people.getItem(i), "id"));
        }
        assertEquals(31, ids.size());
    }

    @Test
    public void eachCellIsATileShowingAPhotoOrTheNoPhotoImage() throws Exception {
        register("male");
        GridView grid = search(35.0, 139.0);
        // The tile is 80dp tall, converted to pixels by screen density: at density 1.0 that is 80
        // pixels, and at 1.5 it is 120.
        assertEquals(Math.round(80 * grid.getResources().getDisplayMetrics().density), grid.getChildAt(0).getHeight());
        ImageView photo = grid.getChildAt(0).findViewById(R.id.iv_photo);
        // The photo loads asynchronously, so the wait lasts until a bitmap 120 pixels wide is in
        // the cell.
        until(() -> photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 120);
        assertTrue(photo.getDrawable() instanceof BitmapDrawable);
        assertEquals(120, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void tappingSomeoneNeedsOwnProfileFirst() throws Exception {
        device("dev-b", "female", 35.001, 139.0);
        register("male");
        GridView grid = search(35.0, 139.0);
        // Position 0 is the own entry, so position 1 is dev-b.
        grid.performItemClick(null, 1, 1);
        assertEquals("他の方のプロフィールを見るには、自分の簡単なプロフィールを作成する必要があります。", message());
        tabUntil(MyProfileFragment.class);
    }

    @Test
    public void pageMergeSkipsKnownAndNamelessTrimsLargePagesOwnFirst() throws Exception {
        register("male");
        GridView grid = search(35.0, 139.0);
        // Own entry at 0; u1 lies 0.22 north and u22 0.01, so server order runs from farthest to
        // nearest.
        JSONObject users = new JSONObject().put(myId(), user(myId(), "me", 0));
        for (int i = 1; i <= 22; i++) {
            users.put("u" + i, user("u" + i, "n" + i, 0.01 * (23 - i)));
        }
        // Nearest of all, but its nickName is empty.
        users.put("nameless", user("nameless", "", 0.001));
        PeopleFragment people = (PeopleFragment) tab();
        people.peoplenearbyResultNext("", new JSONObject().put("users", users), null);
        // The condition never holds, so the wait only lets the posted result reach the grid before
        // the count.
        until(() -> false);
        assertEquals(21, grid.getAdapter().getCount());

        people.peoplenearbyResult("", new JSONObject().put("users", users), null);
        until(() -> false);
        assertEquals(20, grid.getAdapter().getCount());
        // Own entry first; after it, u19 is the nearest of those kept, at 0.04 north.
        assertEquals(myId(), Shared.safe_get((JSONObject) grid.getAdapter().getItem(0), "id"));
        // The cut comes before sorting, so the last in the server's order go: u20 to u22.
        assertEquals("u19", Shared.safe_get((JSONObject) grid.getAdapter().getItem(1), "id"));
    }

    @Test
    public void pullsEndTheirSpinnerAndAnAnswerAfterLeavingIsTaken() throws Exception {
        register("male");
        tap(R.id.btn_search);
        PullToRefreshGridView refresh = (PullToRefreshGridView) view(R.id.pull_refresh_grid);
        pull(refresh, -600);
        // Before any location is known, a pull ends without leaving the spinner running.
        assertFalse(refresh.isRefreshing());

        locate(35.0, 139.0);
        // A pull is taken only once the grid has laid out the cells that it shows.
        until(() -> refresh.getRefreshableView().getChildCount() > 0);
        // Later requests go under a path of the test server that ends in the error dialog awaited
        // next.
        Define.URLPREFIX = server.base() + "none/";
        pull(refresh, -600);
        press(awaitDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(refresh.isRefreshing());

        // Kept before switching tabs, so the result below can be delivered to the fragment the
        // user leaves.
        PeopleFragment people = (PeopleFragment) tab();
        tap(R.id.btn_more);
        // The test passes as long as delivering this answer throws nothing.
        tabUntil(EtcFragment.class);
        // The answer reaches a screen the user has left.
        people.peoplenearbyResult("", new JSONObject().put("users", new JSONObject().put(myId(), user(myId(), "me", 0))), null);
    }

    /** A finger drags the grid by dy pixels, pulling down or, when negative, up, and lets go. */
    void pull(PullToRefreshGridView refresh, int dy) throws Exception {
        // Frames come only as the clock moves: the grid's scroll back, timed by the wall clock,
        // would otherwise run the clock on by a frame each turn, past the location timeout.
        ShadowChoreographer.setPaused(true);
        // Runs pending main-thread work so that the drag starts from a settled grid.
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        float x = refresh.getWidth() / 2f, y = refresh.getHeight() / 2f;
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 10 ms apart, each a tenth of dy further: with dy = -600 the finger goes 60,
        // 120 and on up to 600 pixels above the centre.
        for (int i = 1; i <= 10; i++) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
        }
        // Lifts the finger 10 ms after the last move, at the full offset.
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, y + dy, 0));
        until(() -> false);
    }

    static JSONObject user(String id, String nickName, double north) throws Exception {
        // With longitude fixed at the search point's 139.0, north is the only distance: north =
        // 0.01 gives latitude 35.01.
        return new JSONObject().put("id", id).put("nickName", nickName).put("latitude", 35.0 + north).put("longitude", 139.0);
    }
}
