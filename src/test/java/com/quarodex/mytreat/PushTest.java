/*
 * Delivers push broadcasts the way the push service does and then runs the intent service that the
 * app's receiver starts. A registration push stores the id that later requests carry. A message
 * push raises a notification, a tab badge and a stored conversation, and replaying the
 * notification's intent opens the chat.
 */
package com.quarodex.mytreat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.ixvetec.common.Data;
import org.ixvetec.common.Net;
import org.junit.Test;
import org.robolectric.Robolectric;

/** A push message, its notification, and the tap on it. */
public class PushTest extends AppHost {

    @Test
    public void pushNotifiesAndTapOpensTheChat() throws Exception {
        register("female");
        push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1"));
        // The id from the registration push is now sent as gcm_reg_id on requests.
        assertEquals("reg-1", Net.fillParams(null, Start.front).get("gcm_reg_id"));

        String other = device("dev-b", "female", 35.001, 139.0);
        call("dev-b", "message", "userId", myId(), "content", "こんにちは");
        // The push carries only the sender's id, so the message itself comes from the server.
        push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("fromUserId", other));
        NotificationManager nm = (NotificationManager) Start.front.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        until(() -> view(R.id.tab_badge).getVisibility() == View.VISIBLE);
        assertEquals(1, Data.getInstance().loadJSONObject("conversations").optJSONArray("conversations").length());

        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        ((MainActivity) Start.front).onNewIntent(shadowOf(notification.contentIntent).getSavedIntent());
        tabUntil(ChatFragment.class);
        // One back-stack entry: the chat is pushed over the tab it opens on.
        assertEquals(1, ((MainActivity) Start.front).getSupportFragmentManager().getBackStackEntryCount());
    }

    /**
     * Sends the intent as the push service does (it holds c2dm's SEND, and only apps holding C2D_MESSAGE
     * get it), then runs the service that the app's receiver started.
     */
    private void push(Intent intent) {
        shadowOf(Start.front.getApplication()).grantPermissions("com.google.android.c2dm.permission.SEND");
        // The category must be the app's package for the receiver to match.
        Start.front.sendBroadcast(intent.addCategory("com.quarodex.mytreat"), "com.quarodex.mytreat.permission.C2D_MESSAGE");
        // Delivers the broadcast, which queues the service start.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Services started for other reasons are skipped until the app's GCMIntentService comes
        // up.
        do {
            started = shadowOf(Start.front.getApplication()).getNextStartedService();
        } while (!new ComponentName(Start.front, GCMIntentService.class).equals(started.getComponent()));
        // Runs the intent at once on this thread, since the service's own worker is not run here.
        Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
    }
}
