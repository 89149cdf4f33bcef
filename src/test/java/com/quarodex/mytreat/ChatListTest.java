package com.quarodex.mytreat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import org.ixvetec.common.Data;
import org.ixvetec.common.Shared;
import org.junit.Test;

/** Job 8: the chat list with its unread badges. */
public class ChatListTest extends AppHost {

    @Test
    public void listShowsUnreadAndTapClearsIt() throws Exception {
        device("dev-b", "female", 35.001, 139.0);
        register("female");
        call("dev-b", "message", "userId", myId(), "content", "こんにちは");
        tap(R.id.btn_chat_list);
        tabUntil(ChatListFragment.class);
        assertEquals(View.VISIBLE, view(R.id.tab_badge).getVisibility());
        ListView list = (ListView) view(R.id.list);
        shadowOf(list).populateItems();
        assertEquals("（女性ユーザ）", text(R.id.txt_name));
        assertEquals("こんにちは", text(R.id.txt_message));
        assertEquals(View.VISIBLE, view(R.id.badge).getVisibility());

        list.performItemClick(null, 0, 0);
        assertEquals(0, Shared.safe_get_int(Shared.safe_get_array(Data.getInstance().loadJSONObject("conversations"),
                "conversations")[0], "numberOfUnreadMessages"));
        assertEquals(View.INVISIBLE, view(R.id.tab_badge).getVisibility());
        tabUntil(ChatFragment.class);
    }
}
