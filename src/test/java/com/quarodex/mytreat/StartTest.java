/*
 * Follows the startup chain: a new device ends on the registration screen with the ad and startup
 * data stored, and after registering, a second start reaches the main activity with the profile
 * saved. With the server down, the start offers a retry that succeeds once a server listens on the
 * same port again.
 */
package com.quarodex.mytreat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.quarodex.mytreat.server.AppServer;

import org.ixvetec.common.Data;
import org.ixvetec.common.Shared;
import org.junit.Test;

/** The startup chain. */
public class StartTest extends AppHost {

    @Test
    public void newDeviceRegistersKnownDeviceGoesToMain() throws Exception {
        assertTrue(start() instanceof RegisterActivity);
        // Even before registering, the startup chain has stored the ad list and the startup data.
        assertTrue(Shared.is_not_empty(Shared.safe_get_array(Data.getInstance().loadJSONObject("ad"), "ad")));
        assertTrue(Data.getInstance().loadJSONObject("startup").has("bloodTypes"));

        register("female");
        start();
        until(() -> Start.front instanceof MainActivity);
        assertTrue(Start.front instanceof MainActivity);
        assertEquals("female", Shared.safe_get(Shared.safe_get_object(Data.getInstance().loadJSONObject("myprofile"), "user"), "gender"));
        // After registering, the startup data also carries an invitation code.
        assertTrue(Data.getInstance().loadJSONObject("startup").has("invitationCode"));
    }

    @Test
    public void failedRequestOffersRetry() throws Exception {
        int port = Integer.parseInt(server.base().replaceAll(".*:(\\d+)/", "$1"));
        // Stopped before start, so the first request fails.
        server.stop();
        start();
        AlertDialog failed = awaitDialog();
        assertEquals("通信に失敗しました", shadowOf(failed).getTitle());
        assertEquals("再試行", failed.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // No ad config is held yet, so the request can't be cancelled.
        assertFalse(failed.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());

        // A new server on the same port, so the retry reaches it without any change to the URL
        // prefix.
        server = new AppServer(port);
        ok();
        assertTrue(until(() -> Start.front instanceof RegisterActivity) instanceof RegisterActivity);
    }
}
