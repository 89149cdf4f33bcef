/*
 * Checks the registration screen: a gender must be chosen before OK registers and leads to the
 * main activity, an unknown invitation code is refused with the form still usable, and the terms
 * link opens the terms page in the in-app browser.
 */
package com.quarodex.mytreat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.ixvetec.common.BrowserActivity;
import org.ixvetec.common.ClickSpan;
import org.junit.Test;

/** Registering. */
public class RegisterTest extends AppHost {

    @Test
    public void choosingGenderEnablesOkWhichRegisters() throws Exception {
        start();
        // Disabled until a gender is chosen.
        assertFalse(view(R.id.btn_ok).isEnabled());
        tap(R.id.rb_male);
        assertTrue(view(R.id.btn_ok).isEnabled());
        tap(R.id.btn_ok);
        until(() -> Start.front instanceof MainActivity);
        assertTrue(Start.front instanceof MainActivity);
    }

    @Test
    public void unknownInvitationCodeIsRefused() throws Exception {
        start();
        tap(R.id.rb_female);
        ((EditText) view(R.id.txt_invite)).setText("NOSUCHCODE");
        tap(R.id.btn_ok);
        awaitDialog();
        assertEquals("招待IDが正しくありません", message());
        assertTrue(Start.front instanceof RegisterActivity);
        // Enabled again after the refusal, so the user can correct the code and retry.
        assertTrue(view(R.id.btn_ok).isEnabled());
    }

    @Test
    public void termsLinkOpensTermsPage() throws Exception {
        start();
        TextView eura = (TextView) view(R.id.txt_eura);
        // The first clickable span in the terms text is the terms link.
        ClickSpan[] spans = ((Spanned) eura.getText()).getSpans(0, eura.length(), ClickSpan.class);
        spans[0].onClick(eura);
        until(() -> Start.front instanceof BrowserActivity);
        ViewGroup content = (ViewGroup) view(android.R.id.content);
        // The browser's WebView is the first child of its content view.
        assertEquals(Define.EURAURL, shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
    }
}
