/*
 * Builds the conversation list from the conversations object stored in Data, with no network call.
 * Each row shows the other user's photo, nickname, latest message and time, and an unread badge.
 * An info pane is made visible when the stored array is empty. Tapping a row zeroes its unread
 * count, cancels all notifications once no row has unread messages, saves conversations back to
 * Data, calls MainActivity.updateState and pushes a ChatFragment for that user.
 */
package com.quarodex.mytreat;

import static org.ixvetec.common.Shared.*;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;
import org.ixvetec.common.Data;
import org.ixvetec.common.Shared;

public final class ChatListFragment extends SherlockFragment {
    /**
     * Rows of the list, read once in onCreateView from the stored conversations object.
     */
    JSONObject[] list_items;
    JSONObject conversations;
    LayoutInflater inflater;

    SimpleDateFormat fmt_to;
    SimpleDateFormat fmt_from;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        fmt_from = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Row times are shortened to a two-digit year, month, day, hours and minutes.
        fmt_to = new SimpleDateFormat(__("yy/M/d HH:mm"), Locale.US);

        this.inflater = inflater;
        View root = inflater.inflate(R.layout.activity_chatlist, container, false);

        ListView list = (ListView) root.findViewById(R.id.list);

        conversations = Data.getInstance().loadJSONObject("conversations");
        list_items = safe_get_array(conversations, "conversations");

        if (list_items.length == 0) {
            root.findViewById(R.id.pane_info).setVisibility(View.VISIBLE);
        }
        else {
            root.findViewById(R.id.pane_info).setVisibility(View.GONE);
        }


        list.setAdapter(new ArrayAdapter<JSONObject>(getActivity(), 0, list_items)
        {
            @Override
            public View getView(int pos, View view, ViewGroup parent) {

                // Every row uses one layout, so a recycled view is reused and each field,
                // including the icon and badge, is set again.
                if (view == null) {
                    view = inflater.inflate(R.layout.listitem_chatlist, null);
                }

                AQuery aq = new AQuery(getActivity(), view);

                JSONObject item = list_items[pos];

                String img_url = safe_get(item, "otherPhotoThumbnailUrl");
                if (is_not_empty(img_url)) {
                    aq.id(R.id.iv_icon).image(img_url, false, true);
                } else {
                    // Clearing is needed because a recycled row may still show another user's
                    // photo.
                    aq.id(R.id.iv_icon).clear();
                }

                aq.id(R.id.txt_name).text(safe_get(item, "otherNickname"));

                aq.id(R.id.txt_message).text(safe_get(item, "latestMessageContent"));
                try {
                    aq.id(R.id.txt_date).text(fmt_to.format(fmt_from.parse(safe_get(item, "latestMessageCreated"))));
                } catch (ParseException e) {
                    e.printStackTrace();
                    // An unparsable time empties the field so a recycled row never shows a stale
                    // date.
                    aq.id(R.id.txt_date).text("");
                }
                // 未読メッセージがあればバッジを表示
                if (safe_get_int(item,"numberOfUnreadMessages") > 0) {
                    aq.id(R.id.badge).visible();
                }
                else {
                    aq.id(R.id.badge).gone();
                }

                return view;
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {

                // * LIST TAP
                JSONObject item = list_items[pos];

                // The tapped conversation is marked read, then every row is scanned. Notifications
                // are cancelled only if none still has unread messages. For example, with counts
                // 2, 0, 1, tapping the first leaves 0, 0, 1, so notifications stay.
                safe_put(item, "numberOfUnreadMessages", 0);
                boolean has_unread = false;
                for (JSONObject o : list_items) {
                    if (safe_get_int(o, "numberOfUnreadMessages") > 0) {
                        has_unread = true;
                        break;
                    }
                }
                if (!has_unread) {
                    NotificationManager nm =
                            (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.cancelAll();
                }

                // 未読数が0
                Data.getInstance().saveJSONObject("conversations", conversations);

                // infoを更新.
                ((MainActivity) getActivity()).updateState();

                Fragment f = new ChatFragment();
                Bundle args = new Bundle();
                // ChatFragment uses user_id for its requests and user_name for its title.
                args.putString("user_id", safe_get(item, "otherUserId"));
                args.putString("user_name", safe_get(item, "otherNickname"));
                f.setArguments(args);
                Shared.push_fragment(ChatListFragment.this, f);
            }
        });

        return root;
    }

    @Override
    public void onResume() {
        // The title reads talk and has no left or right button handlers.
        super.onResume();

        // Setup Title Bar
        ((MainActivity) getActivity()).setTitleBar(this, "talk", 0, null, 0, null);
    }
}
