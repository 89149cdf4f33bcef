/*
 * Covers Net, the class every request goes through. The tests cover the fields fillParams adds to
 * every request and the failure dialog, which offers retry or cancel. They also cover the saved
 * "approved" flag and the progress dialog shown while a request runs. Handler is the callback
 * target that Net.post reaches by its method name.
 */
package com.quarodex.mytreat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.preference.PreferenceManager;

import com.androidquery.callback.AjaxStatus;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.ixvetec.common.CustomProgressDialog;
import org.ixvetec.common.Net;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Net: the fields every request carries, the failure dialog, and the approved flag. */
public class NetTest extends AppHost {

    /**
     * Public, with a public done method, since Net.post is given the object and the method's name.
     */
    public static class Handler {
        public boolean called;
        /**
         * Starts as "none", so a null afterwards proves null was handed over.
         */
        public Object result = "none";

        public void done(String url, Object json, AjaxStatus status) {
            called = true;
            result = json;
        }
    }

    @Test
    public void commonFieldsOverrideCallerKeys() throws Exception {
        start();
        File photo = new File("photo.jpg");
        Map<String, Object> params = new HashMap<>();
        params.put("appId", "mine");
        params.put("count", 5);
        params.put("photo", photo);
        params.put("none", null);
        // Common fields override the caller's appId; numbers become strings, Files pass as the
        // same object, and null values are dropped.
        Map<String, Object> sent = Net.fillParams(params, Start.front);
        assertEquals(Define.APP_ID, sent.get("appId"));
        assertEquals("5", sent.get("count"));
        assertSame(photo, sent.get("photo"));
        assertFalse(sent.containsKey("none"));
        assertEquals(Net.get_uuid(), sent.get("uniqueIdentifier"));
    }

    @Test
    public void failureOffersRetryAndCancelWhichHandsNull() throws Exception {
        start();
        Handler handler = new Handler();
        // Nothing answers at this path, so the request fails and the retry dialog opens.
        Net.post(Start.front, server.base() + "app/api/none", null, handler, "done", false);
        AlertDialog failed = awaitDialog();
        assertEquals("再試行", failed.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // Cancelling still calls the handler, with null as the result.
        press(failed, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(handler.called);
        assertNull(handler.result);
    }

    @Test
    public void approvedIsStoredOnlyFromAnswersThatCarryIt() throws Exception {
        start();
        // A fresh install holds no "approved" key; it appears only once the register answer brings
        // it.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(Start.front).contains("approved"));
        register("female");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(Start.front).contains("approved"));
    }

    @Test
    public void progressShowsUntilTheAnswerArrives() throws Exception {
        start();
        Handler handler = new Handler();
        Net.post(Start.front, Define.URLPREFIX + "v3/startup", null, handler, "done", false);
        // Net.post shows the progress dialog at once, before the answer.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof CustomProgressDialog && progress.isShowing());
        until(() -> handler.called);
        // The answer dismisses it.
        assertFalse(progress.isShowing());
    }
}
