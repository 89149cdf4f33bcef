/*
 * Shows one conversation with another user as a message list, loaded by posting the user_id
 * argument to the messages endpoint and reloaded on every resume and on each ON_MESSAGE broadcast.
 * messagesResult stores both users' profiles and a list sorted by creation time, and the adapter,
 * item menus and later callbacks all share that list. Sending, opening a hidden received message
 * and deleting an own message each post to the server, then patch list_items in place and redraw.
 * When a send or open reply's openURL ends in /credits, the point shortage is recorded and the
 * point screen is pushed instead.
 */
package com.quarodex.mytreat;

import static org.ixvetec.common.Shared.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.androidquery.callback.AjaxStatus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.ixvetec.common.Data;
import org.ixvetec.common.Net;
import org.ixvetec.common.Shared;

public class ChatFragment extends SherlockFragment {

    /**
     * Messages of the open conversation, oldest first. It is null until the first messagesResult
     * and is replaced on each reload, while onMenu, openResult and sendResult edit it in place.
     */
    ArrayList<JSONObject> list_items;
    /**
     * Signed-in user's id from the stored myprofile user object. Each message's fromUserId is
     * compared with it to tell own messages from received ones.
     */
    String my_id;
    /**
     * Profiles of the signed-in and the other user from the last messages reply. other stays null
     * until then, which onProfile checks.
     */
    JSONObject me;
    JSONObject other;
    LayoutInflater inflater;

    /**
     * fmt_from parses the server's yyyy-MM-dd HH:mm:ss created strings, and fmt_to turns them into
     * the date text shown on each row.
     */
    SimpleDateFormat fmt_to;
    SimpleDateFormat fmt_from;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;

        fmt_from = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        fmt_to = new SimpleDateFormat(__("yyyy年M月d日 HH:mm:ss"), Locale.US);

        // Read once per view creation. It must be set before any reply callback compares
        // fromUserId against it.
        my_id = safe_get(safe_get_object(Data.getInstance().loadJSONObject("myprofile"), "user"), "id");

        View root = inflater.inflate(R.layout.activity_chat, container, false);
        // AQuery calls the handler by method name, so onSend must stay public and take a View.
        new AQuery(getActivity(), root)
                .id(R.id.btn_ok).clicked(this, "onSend");
        return root;
    }

    @Override
    public void onResume() {
        // Reloads on every resume so the list is current each time the fragment becomes visible.
        // The title bar's right button calls onProfile by name.
        super.onResume();

        // 最新情報に更新.
        reload();

        // Setup Title Bar
        ((MainActivity) getActivity()).setTitleBar(this,
                getArguments().getString("user_name") + "さん",
                0, null, R.drawable.header_btn_prof_set, "onProfile");
    }

    /**
     * Created in onCreate and registered only between onStart and onStop, so broadcast-driven
     * reloads happen only while the fragment is started.
     */
    BroadcastReceiver receiver = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reload();
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        // The same receiver instance must be passed to unregisterReceiver in onStop.
        getActivity().registerReceiver(receiver, new IntentFilter("ON_MESSAGE"));
    }
    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(receiver);
    }

    // リロード.
    void reload() {
        // Without a user_id argument nothing is requested and the current list stays. Otherwise
        // messagesResult is named as the callback for the reply.
        if (getArguments().getString("user_id") != null) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("userId", getArguments().getString("user_id"));

            Net.post(getActivity(), Define.URLPREFIX + "v3/messages", params, this, "messagesResult", false);
        }
    }

    // リロード結果.
    public void messagesResult(String url, Object result, AjaxStatus status) {
        // A null result skips every update, so a failed request leaves the list, the profiles and
        // the adapter as they were.
        JSONObject json = (JSONObject) result;
        if (json != null) {
            me = safe_get_object(json, "selfUser");
            other = safe_get_object(json, "otherUser");

            JSONObject[] ar = safe_get_array(json, "messages");
            // Copied into an ArrayList so that sends and opens can later add or replace items.
            list_items = new ArrayList<JSONObject>(ar.length);
            list_items.addAll(Arrays.asList(ar));

            // 作成日時の古い順に並べる
            Collections.sort(list_items, new Comparator<JSONObject>() {

                @Override
                public int compare(JSONObject a, JSONObject b) {
                    // created strings in yyyy-MM-dd HH:mm:ss are zero padded with the most
                    // significant field first, so plain text order is time order. For example,
                    // 09:05:00 sorts before 10:00:00 on the same day.
                    return safe_get(a, "created").compareTo(safe_get(b, "created"));
                }
            });

            ListView list = (ListView) getView().findViewById(R.id.list);
            // A new adapter bound to the new list_items is set on every reload. Resource id 0 is
            // harmless because getView never uses it.
            list.setAdapter(new ArrayAdapter<JSONObject>(getActivity(), 0, list_items)
            {
                @Override
                public View getView(int pos, View view, ViewGroup parent) {

                    // Each row inflates a fresh layout, since own and received messages use
                    // different layouts and a recycled view could be the wrong kind.
                    JSONObject item = list_items.get(pos);

                    boolean is_hide = false;

                    String img_url = "";

                    // Messages from my_id use the self layout and my photo. Others use the other
                    // user's photo and are hidden unless isPurchased is true.
                    if (my_id.equals(safe_get(item, "fromUserId"))) {
                        view = inflater.inflate(R.layout.listitem_chat_self, null);

                        img_url = safe_get(me, "photoThumbnailUrl");
                    }
                    else {
                        view = inflater.inflate(R.layout.listitem_chat, null);

                        img_url = safe_get(other, "photoThumbnailUrl");

                        is_hide = !safe_get_bool(item, "isPurchased");
                    }
                    AQuery aq = new AQuery(getActivity(), view);

                    if (is_not_empty(img_url)) {
                        aq.id(R.id.iv_icon).image(img_url, false, true);
                    }

                    // A hidden message shows an open button tagged with its JSON item, which
                    // onOpen reads back to learn which message to open.
                    if (is_hide) {
                        aq.id(R.id.txt_message).invisible();
                        aq.id(R.id.btn_open).visible().tag(item).clicked(ChatFragment.this, "onOpen");
                    }
                    else {
                        aq.id(R.id.txt_message).visible().text(safe_get(item, "content"));
                        aq.id(R.id.btn_open).gone();
                    }

                    // An unparsable created value is logged, and the date view keeps its inflated
                    // text.
                    try {
                        aq.id(R.id.txt_date).text(fmt_to.format(fmt_from.parse(safe_get(item, "created"))));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    return view;
                }
            });

            // Tapping a received message offers its profile through onMenu2, and tapping an own
            // message offers deletion through onMenu. selected_item carries the tapped message to
            // either handler.
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                    JSONObject item = list_items.get(pos);

                    if (!my_id.equals(safe_get(item, "fromUserId"))) {

                        selected_item = item;

                        Shared.show_list_selector(new String[]{"プロフィールを表示"}, ChatFragment.this, "onMenu2");
                    } else {
                        selected_item = item;
                        Shared.show_list_selector(new String[]{"メッセージを削除"}, ChatFragment.this, "onMenu");
                    }
                }
            });

            // Keeps the view scrolled to the newest, bottom row when data changes, and fills the
            // list from the bottom.
            list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            list.setStackFromBottom(true);

            // The refresh runs on the UI thread and looks the list up again from getView() when it
            // runs.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ListView list = (ListView) getView().findViewById(R.id.list);
                    ((ArrayAdapter<JSONObject>) list.getAdapter()).notifyDataSetChanged();
                }
            });

            // *** チャットをロード.
            ((MainActivity) getActivity()).chatLoaded(getArguments().getString("user_id"));
        }
    }

    /**
     * Last tapped message, set by the item click listener and read by onMenu.
     */
    JSONObject selected_item;

    // メニュー: 1.メッセージを削除
    public void onMenu(int pos) {
        // Position 0 is the only entry, which deletes the message.
        if (pos == 0) {

            HashMap<String, Object> params = new HashMap<String, Object>();

            params.put("userId", safe_get(selected_item, "toUserId"));
            params.put("messageId", safe_get(selected_item, "id"));
            // Only own messages reach this menu, so toUserId is the other party. The row is then
            // changed locally without waiting for deleteResult: its content becomes a deletion
            // notice and the adapter redraws.
            Net.post(getActivity(), Define.URLPREFIX + "v3/message-delete", params, this, "deleteResult", false);

            // 表示内容更新
            safe_put(selected_item, "content", __("※メッセージが削除されました"));
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ListView list = (ListView) getView().findViewById(R.id.list);
                    ((ArrayAdapter<JSONObject>) list.getAdapter()).notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * The reply is ignored, so the local notice set in onMenu stays whatever the server answers.
     */
    public void deleteResult(String url, Object result, AjaxStatus status) {
        // 特に処理しない
    }

    // 2.プロフィールを表示
    public void onProfile(View btn) {
        // other is null until the first messages reply, so the profile button does nothing before
        // then.
        if (other == null) {
            return;
        }
        Fragment f = new ProfileFragment();

        Bundle args = new Bundle();
        // ProfileFragment receives the other user's JSON as a string under the item key.
        args.putString("item", other.toString());
        f.setArguments(args);

        Shared.push_fragment(this, f);
    }
    /**
     * Position 0 is the single entry offered for received messages, which shows the profile.
     */
    public void onMenu2(int pos) {
        if (pos == 0) {
            onProfile(null);
        }
    }

    // [開封]ボタン
    public void onOpen(View button) {

        // * BTN ONTAP
        AQuery aq = new AQuery(getActivity(), getView());
        // The adapter stored the message's JSON item as this button's tag.
        JSONObject item = (JSONObject) aq.id(button).getTag();

        // Disabled at once so a second tap cannot send another open request while this one is
        // pending.
        aq.id(button).enabled(false);

        // isPurchase "1": メッセージの開封処理(ポイント消費)
        HashMap<String, Object> params = new HashMap<String, Object>();

        params.put("messageId", safe_get(item, "id"));
        // isPurchase 1 asks the server to open the message, which spends points.
        params.put("isPurchase", "1");

        Net.post(getActivity(), Define.URLPREFIX + "v3/message", params, this, "openResult", false);
    }
    public void openResult(String url, Object result, AjaxStatus status) {
        JSONObject json = (JSONObject) result;
        if (json != null) {

            // An openURL ending in /credits means too few points. Any other reply with a body
            // counts as success, and the returned message replaces the list item with the same id.
            if (!safe_get(json, "openURL").endsWith("/credits")) {
                // 開封済みのメッセージで置き換える
                JSONObject new_item = safe_get_object(json, "message");
                String new_id = safe_get(new_item, "id");

                for (JSONObject o : list_items) {
                    if (safe_get(o, "id").equals(new_id)) {
                        // Inserting at the old item's index shifts the old item down one place, so
                        // remove(o) drops it and the new item keeps the position. For example, old
                        // at 3 becomes new at 3 and old at 4, then old is removed. The break ends
                        // iteration right after the list changes.
                        list_items.add(list_items.indexOf(o), new_item);

                        list_items.remove(o);
                        break;
                    }
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ListView list = (ListView) getView().findViewById(R.id.list);
                        ((ArrayAdapter<JSONObject>) list.getAdapter()).notifyDataSetChanged();
                    }
                });
            }
            else {
                // Records that the shortage happened while opening a message before the point
                // screen is pushed.
                Data.getInstance().save("last_credits_limit", "メッセージ開封");
                Define.send_event("ポイント足りなかった:メッセージ開封");

                Fragment f = new PointFragment();
                Shared.push_fragment(this, f);
            }
        }
    }

    // [送信]ボタン
    public void onSend(View button) {
        AQuery aq = new AQuery(getActivity(), getView());

        // Trimmed so input made only of whitespace is never sent.
        String text = StringUtils.trim(aq.id(R.id.txt_send_message).getText().toString());
        if (!is_empty(text)) {
            // * BTN ONTAP
            aq.id(button).enabled(false);

            HashMap<String, Object> params = new HashMap<String, Object>();

            params.put("userId", getArguments().getString("user_id"));
            params.put("content", text);
            params.put("more", "1");
            
            Net.post(getActivity(), Define.URLPREFIX + "v3/message", params, this, "sendResult", false);
        }
    }
    public void sendResult(String url, Object result, AjaxStatus status) {
        // Re-enabled first, whether the result is null, a point shortage or a success.
        new AQuery(getActivity(), getView()).id(R.id.btn_ok).enabled(true);
        JSONObject json = (JSONObject) result;
        if (json != null) {

            // openURLが"/credits"で終わる場合はポイント不足
            if (safe_get(json, "openURL").endsWith("/credits")) {
                Data.getInstance().save("last_credits_limit", "メッセージ送信");
                Define.send_event("ポイント足りなかった:メッセージ送信");

                Fragment f = new PointFragment();
                Shared.push_fragment(this, f);
            }
            else {
                Define.send_event("メッセージ送信");


                AQuery aq = new AQuery(getActivity(), getView());

                aq.id(R.id.btn_ok).enabled(true);

                // *** テキストボックスをクリア
                aq.id(R.id.txt_send_message).text("");

                // After any received message is found in the current list, the flag is saved as
                // true and later sends skip this scan.
                if (!Data.getInstance().loadBoolean("is_message_connected")) {
                    // 相手から受信したメッセージがあったらメッセージ接続ユーザーとみなす
                    for (JSONObject o : list_items) {
                        if (!my_id.equals(safe_get(o, "fromUserId"))) {
                            Data.getInstance().save("is_message_connected", true);

                            break;
                        }
                    }
                }

                // 送信結果のメッセージを一覧に追加する.
                JSONObject message = safe_get_object(json, "message");
                // The server's copy of the sent message is appended last, which fits the
                // oldest-first order since it is the newest.
                if (is_not_empty(message)) {
                    list_items.add(message);
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ListView list = (ListView) getView().findViewById(R.id.list);
                        ((ArrayAdapter<JSONObject>) list.getAdapter()).notifyDataSetChanged();
                    }
                });
            }
        }
    }
}
