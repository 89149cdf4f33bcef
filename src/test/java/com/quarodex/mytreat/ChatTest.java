/*
 * Covers one chat with a partner device. chatFrom has the partner write before openChat goes
 * through the chat list into the conversation and waits for its adapter. The tests cover sending
 * and deleting, and opening a hidden message, which costs a male user points. They also cover the
 * point screen when points run short, and a chat that still works after failed requests.
 */
package com.quarodex.mytreat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.ixvetec.common.Shared;
import org.junit.Test;

/** A chat: load, send, delete, open, and the points it needs. */
public class ChatTest extends AppHost {

    /** A woman nearby writes to the newly registered user, who opens the chat. */
    ListView chatFrom(String myGender, String content) throws Exception {
        device("dev-b", "female", 35.001, 139.0);
        register(myGender);
        call("dev-b", "message", "userId", myId(), "content", content);
        return openChat();
    }

    ListView openChat() throws Exception {
        tap(R.id.btn_chat_list);
        tabUntil(ChatListFragment.class);
        ((ListView) view(R.id.list)).performItemClick(null, 0, 0);
        tabUntil(ChatFragment.class);
        ListView list = (ListView) view(R.id.list);
        // The adapter is set only once the messages have loaded, so rows can't be read before
        // this.
        until(() -> list.getAdapter() != null);
        shadowOf(list).populateItems();
        return list;
    }

    String row(ListView list, int pos) {
        // Builds a new row each time with a null convertView, so the text reflects the adapter's
        // data now.
        return ((TextView) list.getAdapter().getView(pos, null, list).findViewById(R.id.txt_message)).getText().toString();
    }

    void send(String text) {
        ((EditText) view(R.id.txt_send_message)).setText(text);
        tap(R.id.btn_ok);
    }

    @Test
    public void loadSendDeleteAndProfile() throws Exception {
        ListView list = chatFrom("female", "こんにちは");
        assertEquals("こんにちは", row(list, 0));

        send("やあ");
        until(() -> list.getAdapter().getCount() == 2);
        assertEquals("やあ", row(list, 1));
        assertEquals("", text(R.id.txt_send_message));

        // Tapping the own message opens a menu whose first item deletes it.
        list.performItemClick(null, 1, 1);
        pick(0);
        // A condition that never holds runs until the quiet timeout, so the delete request has
        // finished.
        until(() -> false);
        assertEquals("※メッセージが削除されました", row(list, 1));
        // The server gives the partner only its own message; the deleted one is gone.
        assertEquals(1, Shared.safe_get_array(call("dev-b", "messages", "userId", myId()), "messages").length);

        // On the partner's message the first menu item opens the partner's profile.
        list.performItemClick(null, 0, 0);
        pick(0);
        tabUntil(ProfileFragment.class);
    }

    @Test
    public void maleOpensAndSendsWithPoints() throws Exception {
        device("dev-b", "female", 35.001, 139.0);
        // The partner's invitation code, which this app enters when registering as male.
        String code = Shared.safe_get(call("dev-b", "startup"), "invitationCode");
        start();
        tap(R.id.rb_male);
        ((EditText) view(R.id.txt_invite)).setText(code);
        tap(R.id.btn_ok);
        until(() -> Start.front instanceof MainActivity && tab() != null);
        call("dev-b", "message", "userId", myId(), "content", "ごちそうして");
        ListView list = openChat();
        View row = list.getAdapter().getView(0, null, list);
        // A message from a woman to this male user stays hidden until it is opened.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.txt_message).getVisibility());

        ((ChatFragment) tab()).onOpen(row.findViewById(R.id.btn_open));
        until(() -> row(list, 0).equals("ごちそうして"));
        send("いいよ");
        until(() -> list.getAdapter().getCount() == 2);
        // The points left after opening the message and replying, read from the server as this
        // device.
        assertEquals(80, Shared.safe_get_int(call(me(), "credits"), "credits"));
    }

    @Test
    public void maleShortOfPointsGetsPointScreen() throws Exception {
        // Registered without an invitation code, this male user hasn't the points to reply.
        chatFrom("male", "ごちそうして");
        send("いいよ");
        tabUntil(PointFragment.class);

        // Back leads to the chat again; opening the hidden message also goes to the point screen.
        Start.front.onBackPressed();
        tabUntil(ChatFragment.class);
        ListView again = (ListView) view(R.id.list);
        until(() -> again.getAdapter() != null);
        ((ChatFragment) tab()).onOpen(again.getAdapter().getView(0, null, again).findViewById(R.id.btn_open));
        tabUntil(PointFragment.class);
    }

    @Test
    public void afterAFailedLoadOrSendTheChatStaysUsable() throws Exception {
        chatFrom("female", "こんにちは");
        // Nothing answers under this prefix, so every request from here on fails.
        Define.URLPREFIX = server.base() + "none/";
        send("やあ");
        // Cancelling the failure dialog must enable the send button again.
        press(awaitDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(view(R.id.btn_ok).isEnabled());

        Start.front.onBackPressed();
        tabUntil(ChatListFragment.class);
        ((ListView) view(R.id.list)).performItemClick(null, 0, 0);
        ChatFragment chat = tabUntil(ChatFragment.class);
        // Reopening the chat fails to load too; the failure dialog is awaited before the profile
        // button is tried.
        awaitDialog();
        // The profile button before the partner has loaded does nothing.
        chat.onProfile(null);
    }
}
