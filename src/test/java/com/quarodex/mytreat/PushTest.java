package com.quarodex.mytreat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.ixvetec.common.Data;
import org.ixvetec.common.Net;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 13: a push message, its notification, and the tap on it. */
public class PushTest extends AppHost {

    @Test
    public void pushNotifiesAndTapOpensTheChat() throws Exception {
        register("female");
        Robolectric.buildIntentService(GCMIntentService.class, new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .putExtra("registration_id", "reg-1")).create().handleIntent();
        assertEquals("reg-1", Net.fillParams(null, Start.front).get("gcm_reg_id"));

        String other = device("dev-b", "female", 35.001, 139.0);
        call("dev-b", "message", "userId", myId(), "content", "こんにちは");
        Robolectric.buildIntentService(GCMIntentService.class, new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("fromUserId", other)).create().handleIntent();
        NotificationManager nm = (NotificationManager) Start.front.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        until(() -> view(R.id.tab_badge).getVisibility() == View.VISIBLE);
        assertEquals(1, Data.getInstance().loadJSONObject("conversations").optJSONArray("conversations").length());

        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        ((MainActivity) Start.front).onNewIntent(shadowOf(notification.contentIntent).getSavedIntent());
        tabUntil(ChatFragment.class);
        assertEquals(1, ((MainActivity) Start.front).getSupportFragmentManager().getBackStackEntryCount());
    }
}
