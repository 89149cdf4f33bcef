/*
 * Covers the main screen after registering: the title text for each tab, the badge, and the ad
 * banner. The first test walks the tabs and checks that tapping the current tab keeps its
 * fragment. The second saves an ad list and calls loadAd directly to check which banner wins.
 */
package com.quarodex.mytreat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.ixvetec.common.Data;
import org.json.JSONObject;
import org.junit.Test;

/** The main screen's tabs, title bar, badge and banner. */
public class MainTest extends AppHost {

    @Test
    public void tabsTitleBarAndBanner() throws Exception {
        register("male");
        assertEquals("search", text(R.id.btn_title_center));
        assertEquals(View.INVISIBLE, view(R.id.tab_badge).getVisibility());
        ViewGroup ad = (ViewGroup) view(R.id.ad_container);
        // Exactly one banner view is in the container, and its text names which network was
        // chosen.
        assertEquals(1, ad.getChildCount());
        String banner = ((TextView) ad.getChildAt(0)).getText().toString();
        assertTrue(banner, banner.equals("AdMob") || banner.equals("nend"));

        tap(R.id.btn_my_profile);
        tabUntil(MyProfileFragment.class);
        assertEquals("profile", text(R.id.btn_title_center));
        tap(R.id.btn_more);
        tabUntil(EtcFragment.class);
        tap(R.id.btn_chat_list);
        tabUntil(ChatListFragment.class);
        assertEquals("talk", text(R.id.btn_title_center));
        tap(R.id.btn_people);
        PeopleFragment people = tabUntil(PeopleFragment.class);
        // Tapping the tab already in front leaves the same fragment, still resumed.
        tap(R.id.btn_people);
        until(() -> false);
        assertSame(people, tab());
        assertTrue(people.isResumed());
    }

    @Test
    public void bannerIsChosenByWeightSkippingIncompleteAndUnknownEntries() throws Exception {
        register("female");
        // Only the i-mobile entry can win: admob weighs 0, "other" is an unknown type, and the
        // nend entry counts as incomplete here. The ten draws below rule out a lucky pick.
        Data.getInstance().saveJSONObject("ad", new JSONObject("{\"ad_f\":[],\"ad\":["
                + "{\"type\":\"nend\",\"id\":\"k\",\"ratio\":50},{\"type\":\"admob\",\"id\":\"a\",\"ratio\":0},{\"type\":\"other\",\"ratio\":50},"
                + "{\"type\":\"imobile\",\"pub_id\":\"1\",\"media_id\":\"2\",\"spot_id\":\"3\",\"ratio\":1}]}"));
        ViewGroup ad = (ViewGroup) view(R.id.ad_container);
        for (int i = 0; i < 10; i++) {
            ((MainActivity) Start.front).loadAd();
            assertEquals("i-mobile", ((TextView) ad.getChildAt(0)).getText().toString());
        }
    }
}
