/*
 * Opens another user's profile from the nearby grid and checks its fields, the report and block
 * menu and the chat button, plus how the screen differs for one's own entry and for a male viewer
 * short of points. Age shows how a birthdate string turns into years through fragments pushed
 * directly with only an id and a birthdate.
 */
package com.quarodex.mytreat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.ixvetec.common.Shared;
import org.json.JSONObject;
import org.junit.Test;

/** Another user's profile, its points gate, report and block. */
public class ProfileTest extends AppHost {

    /**
     * Gives a yyyy-MM-dd date that many years back and then days forward: yearsAgo(30, 1) is the
     * day after the date 30 years ago, so the 30th birthday is tomorrow and the age shown is 29.
     */
    static String yearsAgo(int years, int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -years);
        c.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    @Test
    public void profileShowsDetailsThenReportAndBlock() throws Exception {
        device("dev-b", "male", 35.001, 139.0);
        // The coded occupation and income values come back as the labels checked below.
        call("dev-b", "myprofile", "more", 1, "nickName", "けん", "birthdate", yearsAgo(30, 1), "bloodType", "AB",
                "occupation", "2", "income", "3", "numberOfPeople", 2);
        register("female");
        approve();
        GridView grid = search(35.0, 139.0);
        grid.performItemClick(null, 1, 1);
        tabUntil(ProfileFragment.class);
        assertEquals("けん", text(R.id.txt_name));
        assertEquals("29歳", text(R.id.txt_age));
        assertEquals("AB型", text(R.id.txt_blood_type));
        assertEquals("公務員", text(R.id.txt_job));
        assertEquals("800万円以上", text(R.id.txt_income));
        assertEquals("2人", text(R.id.txt_people));
        // The title is the nickname followed by the honorific さん.
        assertEquals("けんさん", text(R.id.btn_title_center));

        tap(R.id.btn_etc);
        // Menu item 0 reports and item 1 blocks, each confirmed and then acknowledged.
        pick(0);
        ok();
        until(() -> "通報しました".equals(message()));
        ok();
        tap(R.id.btn_etc);
        pick(1);
        ok();
        until(() -> "ブロックしました".equals(message()));
        ok();
        // After the block, dev-b's own nearby search no longer lists this user.
        JSONObject seen = Shared.safe_get_object(call("dev-b", "peoplenearby", "latitude", 35.001, "longitude", 139.0), "users");
        assertFalse(seen.has(myId()));

        tap(R.id.btn_ok);
        tabUntil(ChatFragment.class);
    }

    @Test
    public void ownProfileHidesChatAndMenu() throws Exception {
        register("female");
        approve();
        // Position 0 is the own entry.
        search(35.0, 139.0).performItemClick(null, 0, 0);
        tabUntil(ProfileFragment.class);
        assertEquals(View.GONE, view(R.id.btn_ok).getVisibility());
        assertEquals(View.GONE, view(R.id.btn_etc).getVisibility());
    }

    @Test
    public void maleViewerShortOfPointsGetsPointScreen() throws Exception {
        device("dev-b", "female", 35.001, 139.0);
        register("male");
        approve();
        // With no points, the male viewer is sent to the point screen rather than the profile.
        search(35.0, 139.0).performItemClick(null, 1, 1);
        tabUntil(PointFragment.class);
    }

    @Test
    public void ageCountsBirthdayAndIsAtLeast18() throws Exception {
        register("female");
        // Today's birthday counts (20), tomorrow's doesn't yet (19), a 10-year-old shows the floor
        // of 18, and an unreadable date shows "?".
        String[][] cases = { { yearsAgo(20, 0), "20歳" }, { yearsAgo(20, 1), "19歳" }, { yearsAgo(10, 0), "18歳" },
                { "0000-00-00", "?" } };
        for (String[] c : cases) {
            ProfileFragment profile = new ProfileFragment();
            Bundle args = new Bundle();
            // Only an id and a birthdate, so age is the only field under test.
            args.putString("item", new JSONObject().put("id", "99").put("birthdate", c[0]).toString());
            profile.setArguments(args);
            Shared.push_fragment(tab(), profile);
            // Each profile is pushed onto the current tab, so the wait lasts until it is on top
            // and resumed.
            until(() -> tab() == profile && profile.isResumed());
            // The birthdate string is the failure message, naming the case that failed.
            assertEquals(c[0], c[1], text(R.id.txt_age));
        }
    }
}
