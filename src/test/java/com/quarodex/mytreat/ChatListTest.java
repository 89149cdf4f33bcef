/*
 * Covers the chat list and its unread badges. Each test makes partner devices through the server,
 * registers this app, has the partners write, and opens the list tab. The first checks the badges
 * before and after a row is opened. The second shows a recycled row with a partner who has no
 * photo.
 */
package com.quarodex.mytreat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.ixvetec.common.Data;
import org.ixvetec.common.Shared;
import org.junit.Test;

/** The chat list with its unread badges. */
public class ChatListTest extends AppHost {

    @Test
    public void listShowsUnreadAndTapClearsIt() throws Exception {
        // The partner exists on the server before this app registers, so its message has a sender.
        device("dev-b", "female", 35.001, 139.0);
        register("female");
        call("dev-b", "message", "userId", myId(), "content", "こんにちは");
        tap(R.id.btn_chat_list);
        tabUntil(ChatListFragment.class);
        assertEquals(View.VISIBLE, view(R.id.tab_badge).getVisibility());
        ListView list = (ListView) view(R.id.list);
        // Lays out the list's rows, so text and view look up the first row's widgets.
        shadowOf(list).populateItems();
        assertEquals("（女性ユーザ）", text(R.id.txt_name));
        assertEquals("こんにちは", text(R.id.txt_message));
        assertEquals(View.VISIBLE, view(R.id.badge).getVisibility());

        // Opening a conversation sets its unread count to 0 in the saved conversations and hides
        // the tab badge.
        list.performItemClick(null, 0, 0);
        assertEquals(0, Shared.safe_get_int(Shared.safe_get_array(Data.getInstance().loadJSONObject("conversations"),
                "conversations")[0], "numberOfUnreadMessages"));
        assertEquals(View.INVISIBLE, view(R.id.tab_badge).getVisibility());
        tabUntil(ChatFragment.class);
    }

    @Test
    public void aRecycledRowKeepsNoEarlierPartnersPhoto() throws Exception {
        device("dev-b", "female", 35.001, 139.0);
        device("dev-c", "female", 35.002, 139.0);
        register("male");
        call("dev-b", "message", "userId", myId(), "content", "一");
        call("dev-c", "message", "userId", myId(), "content", "二");
        tap(R.id.btn_chat_list);
        ChatListFragment chats = tabUntil(ChatListFragment.class);
        // The second partner's conversation comes without a photo.
        Shared.safe_put(chats.list_items[1], "otherPhotoThumbnailUrl", "");
        ListView list = (ListView) view(R.id.list);
        // A null convertView makes the adapter build a new row.
        View row = list.getAdapter().getView(0, null, list);
        ImageView icon = row.findViewById(R.id.iv_icon);
        // The first partner's photo loads asynchronously, so the row's icon is filled only after a
        // wait.
        until(() -> icon.getDrawable() != null);
        // Passes that row back as convertView, as ListView does when it recycles; the photo set
        // for the first partner must not survive.
        list.getAdapter().getView(1, row, list);
        assertNull(((BitmapDrawable) icon.getDrawable()).getBitmap());
    }
}
