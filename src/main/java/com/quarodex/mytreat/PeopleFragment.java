/*
 * Shows a four-column grid of nearby users, ordered by distance from the device's current
 * location. A pull-down, the search button or the update button starts SimpleLocationManager. Each
 * location fix it reports is stored in current_location and fed to loadData(false), which posts
 * the coordinates to the peoplenearby endpoint. The reply is merged into list_items by
 * peoplenearbyResult, which first clears the list, or by peoplenearbyResultNext for a pull-up
 * page. list_items is the adapter's backing list, so every change is followed by
 * notifyDataSetChanged. Tapping a cell opens that user's profile, but only once the own profile is
 * approved.
 */
package com.quarodex.mytreat;

import static org.ixvetec.common.Shared.__;
import static org.ixvetec.common.Shared.is_empty;
import static org.ixvetec.common.Shared.is_not_empty;
import static org.ixvetec.common.Shared.safe_get;
import static org.ixvetec.common.Shared.safe_get_double;
import static org.ixvetec.common.Shared.safe_get_object;
import static org.ixvetec.common.Shared.safe_put;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.orangesignal.android.location.BetterLocationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONObject;
import org.ixvetec.common.Data;
import org.ixvetec.common.Net;
import org.ixvetec.common.Shared;

public final class PeopleFragment extends SherlockFragment implements LocationListener {
    /**
     * Built in onCreateView directly on list_items, so grid positions index that list one-to-one.
     */
    private ArrayAdapter<JSONObject> adapter;
    private SimpleLocationManager simpleLocationManager;
    private LocationManager location_manager;
    /**
     * Stays null until the first fix arrives; loadData sends nothing while it is null.
     */
    private Location current_location = null;
    private PullToRefreshGridView refresh_view;
    private GridView grid_view;
    /**
     * Created only when null, so results survive a recreated view; onResume depends on that to
     * keep the earlier grid.
     */
    private ArrayList<JSONObject> list_items;
    /**
     * Refreshed from the stored "myprofile" on every onResume; it marks the own entry when results
     * are merged.
     */
    private String my_id = null;

    AQuery aq = null;

    /**
     * Turns BetterLocationManager callbacks into this fragment's prompts and data loads; it runs
     * from start() in reload() until stop() is called.
     */
    final class SimpleLocationManager extends BetterLocationManager {
        public SimpleLocationManager(LocationManager locationManager) {
          super(locationManager);
        }

        /**
         * Offers the system location settings; if no activity handles that intent, the exception
         * is caught and the dialog simply closes.
         */
        protected void onLocationProviderNotAvailable() {
          new AlertDialog.Builder(getActivity())
          .setTitle("現在地機能を改善")
          .setMessage("現在、位置情報は一部有効でないものがあります。次のように設定すると、もっともすばやく正確に現在地を検出できるようになります:\n\n● 位置情報の設定でGPSとワイヤレスネットワークをオンにする\n\n● Wi-Fiをオンにする")
          .setPositiveButton("設定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try { 
                	Intent i = new Intent(
                			Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                	startActivity(i);
                } catch (ActivityNotFoundException ex) {
                }

            } })
          .setNegativeButton("スキップ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            } })
          .create()
          .show();
        }

        /**
         * The toast appears only on the first progress tick (time 0) and only while no location is
         * known.
         */
        protected void onLocationProgress(final long time) {
            if (getCurrentLocation() == null && time == 0) {
                Toast.makeText(getActivity().getApplicationContext(),
                        "GPS情報を取得しています。", Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Ends the refresh indicator only when no fix ever arrived; otherwise the data load that
         * followed a fix ends it.
         */
        protected void onLocationTimeout() {
            if (getCurrentLocation() == null) {
                Toast.makeText(getActivity().getApplicationContext(),
                        "一時的に現在地を検出できません。", Toast.LENGTH_LONG).show();
                refresh_view.onRefreshComplete();
            }
        }

        /**
         * Every fix reloads the whole list. Updates stop once accuracy is under 200 m: a 150 m fix
         * stops them, while a 500 m fix keeps listening and will trigger another reload.
         */
        @Override
        protected void onUpdateLocation(final Location location, final int usedSmoothingCount) {
            current_location = location;
            loadData(false);
            Log.d("" , "Accuracy: " + current_location.getAccuracy());
            if (current_location.hasAccuracy() && current_location.getAccuracy() < 200) {
            	stop();
            }
        }           
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        simpleLocationManager = new SimpleLocationManager((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE));
    }

    
    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle b) {
        final View root_view = inflator.inflate(R.layout.activity_people, container, false);
        aq = new AQuery(root_view);
        refresh_view = (PullToRefreshGridView)root_view.findViewById(R.id.pull_refresh_grid);
        // BOTH enables pull-down (full reload) and pull-up (next page).
        refresh_view.setMode(Mode.BOTH);
        grid_view = refresh_view.getRefreshableView();
        // Four columns, which matches the multiple-of-four trimming in peoplenearbyResultNext.
        grid_view.setNumColumns(4);

        grid_view.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                JSONObject item = list_items.get(position);
                
                // Without the "approved" flag, and outside a debug build, the user is sent to edit
                // their own profile instead.
                if (!Data.getInstance().loadBoolean("approved") && !Define.isDebugBuild(getActivity())) {
                	Shared.show_message(__("他の方のプロフィールを見るには、自分の簡単なプロフィールを作成する必要があります。"));
                	Shared.push_fragment(PeopleFragment.this, new MyProfileFragment());
                	return;
                } else {
                    Fragment frag = new ProfileFragment();
                    Bundle b = new Bundle();
                    // The whole user object is passed to the profile screen as a JSON string under
                    // "item".
                    b.putString("item", item.toString());
                    frag.setArguments(b);
                	Shared.push_fragment(PeopleFragment.this, frag);
                }
            }
        });

        refresh_view.setOnRefreshListener(new OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                reload();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                loadData(true);
            }
        });
        
        if (list_items == null) 
            list_items = new ArrayList<JSONObject>(1024);
        adapter = new ArrayAdapter<JSONObject> (getActivity(),
                R.layout.cell_people, list_items) {
            // Reuses the recycled cell when one is given. The loading placeholder is set first, so
            // a reused cell does not show the previous user's photo while the new one loads.
            public View getView(int position, View convert_view, ViewGroup parent) {
                View v;
                if (convert_view == null) {
                    LayoutInflater vi = (LayoutInflater) getActivity().getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);

                    v = vi.inflate(R.layout.cell_people, null);
                } else {
                    v = convert_view;
                }

                AQuery aq_a = aq.id(v.findViewById(R.id.iv_photo));
                aq_a.image(R.drawable.loading);

                JSONObject item = list_items.get(position);

                String url = safe_get(item, "photoThumbnailUrl");
                if (is_not_empty(url)) {
                    // The two true flags ask AQuery to use its memory cache and its file cache.
                    aq_a.image(url, true, true);
                }
                
                if (Shared.safe_get_bool(item, "isOnline")) {
                    aq.id(v.findViewById(R.id.iv_online)).visible();
                } else {
                    aq.id(v.findViewById(R.id.iv_online)).gone();
                }

                return v;
            }
        };

        grid_view.setAdapter(adapter);
        
        // AQuery calls the public method named "onSearch" with the clicked view, so that name and
        // signature must stay as they are.
        aq.id(R.id.btn_search).clicked(this, "onSearch");
        
        return root_view;
    }
    
    /**
     * Removes the intro pane, then starts locating. setTitleBar runs after the removal, so it
     * picks the branch that shows the update buttons.
     */
    public void onSearch(View v) {
        ((ViewGroup) aq.id(R.id.pane_info).getView().getParent()).removeView(aq.id(R.id.pane_info).getView());
        reload();
        setTitleBar();
    }
    
    private void setTitleBar() {
        // While the intro pane is shown, the title bar has no buttons. After it is gone, the
        // update button is always added, and the treat-me button is added only for a "female"
        // profile or in a debug build.
        if (aq.id(R.id.pane_info).isExist()) {
        	((MainActivity) getActivity()).setTitleBar(this, "search", 0, null, 0, null);
        } else {
        	JSONObject my_profile = Shared.safe_get_object(Data.getInstance().loadJSONObject("myprofile"), "user");
        	String my_gender = Shared.safe_get(my_profile, "gender");
        	// 男性の場合
        	if (!"female".equals(my_gender) && !Define.isDebugBuild(getActivity())) {
                ((MainActivity) getActivity()).setTitleBar(this, "search", R.drawable.header_btn_update_set, "onUpdate", 0, null);
        	} else {
                ((MainActivity) getActivity()).setTitleBar(this, "search", R.drawable.header_btn_update_set, "onUpdate", R.drawable.btn_treatme, "onTreatMe");
        	}
        }
    }
    
    public void onUpdate(View v) {
        reload();
    }

    @Override
    public void onResume() {
        super.onResume();
        JSONObject my_profile = Shared.safe_get_object(Data.getInstance().loadJSONObject("myprofile"), "user");
        my_id = Shared.safe_get(my_profile, "id");

        // With more than one cached entry (for example 12 users from before opening a profile),
        // the intro pane is dropped so the old grid shows at once. With 0 or 1 entries the pane
        // stays.
        if (list_items != null && list_items.size() > 1) {
            // 前回表示情報あり
            if (aq.id(R.id.pane_info).isExist()) {
                ((ViewGroup) aq.id(R.id.pane_info).getView().getParent()).removeView(aq.id(R.id.pane_info).getView());
            }
        }
        setTitleBar();
    }

    /**
     * Does not clear the list itself; the old entries are replaced only when the response reaches
     * peoplenearbyResult.
     */
    private void reload() {
        simpleLocationManager.start();
    }

    // 位置情報が取得できたとき
    @Override
    public void onLocationChanged(Location loc) {
        // A one-shot listener: it unsubscribes on the first callback and releases the manager.
        if (location_manager != null) {
            location_manager.removeUpdates(this);
            location_manager = null;
        }

        if (loc != null) {
            current_location = loc;
            loadData(false);
        } else if (current_location == null) {
            Toast.makeText(getActivity(), __("位置情報の取得に失敗しました"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Until a location is known, only ends the refresh indicator. For paging, "from" is the
     * number of items already held; for example, with 40 shown it sends from=40.
     */
    public void loadData(boolean more) {
        if (current_location != null) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("latitude", String.valueOf(current_location.getLatitude()));
            params.put("longitude", String.valueOf(current_location.getLongitude()));

            // A page request carries more=1 and the current count as "from", and its reply goes to
            // peoplenearbyResultNext, which appends without clearing.
            if (more) {
                params.put("more", "1");
                params.put("from", String.valueOf(list_items.size()));
                Net.post(getActivity(), Define.URLPREFIX + "v3/peoplenearby", params, this, "peoplenearbyResultNext", false);
            } else {
                Net.post(getActivity(), Define.URLPREFIX + "v3/peoplenearby", params, this, "peoplenearbyResult", false);
            }
        } else {
            refresh_view.onRefreshComplete();
        }
    }

    /**
     * The list is cleared before merging, so even a failed (null) reply leaves the grid empty.
     */
    public void peoplenearbyResult(String url, Object result, AjaxStatus status){
        list_items.clear();
        peoplenearbyResultNext(url, result, status);
    }

    public void peoplenearbyResultNext(String url, Object result, AjaxStatus status){
        final JSONObject json = (JSONObject)result;
        // A failed request only refreshes the view and ends the indicator.
        if (json == null) {
            adapter.notifyDataSetChanged();
            refresh_view.onRefreshComplete();
            return;
        }
        // Ids already held are collected, so entries repeated across pages are skipped.
        HashSet<String> id_set = new HashSet<String>(list_items.size());
        for (JSONObject item : list_items) {
            id_set.add(safe_get(item, "id"));
        }

        // "users" is an object keyed by id; key order carries no meaning, and the sort below sets
        // the display order.
        JSONObject friends = safe_get_object(json, "users");

        ArrayList<JSONObject> ar = new ArrayList<JSONObject>(friends.length());

        for (Iterator<?> i = friends.keys(); i.hasNext();) {
            String friend_id = (String)i.next();
            JSONObject friend = safe_get_object(friends, friend_id);
            String id = safe_get(friend, "id");
            // Entries without a nickname are dropped, as are duplicates.
            if (!id_set.contains(id) && !is_empty(safe_get(friend, "nickName"))) {
            	// The own entry gets distance 0 and the is_me flag.
            	if (safe_get(friend, "id").equals(my_id)) {
                    safe_put(friend, "distance", 0.0f);
            		safe_put(friend, "is_me", true);
            	} else {
	                // Copies the current location, then moves the copy to the user's coordinates;
	                // distanceTo gives the distance in meters.
	                Location friend_location = new Location(current_location);
	                friend_location.setLatitude(safe_get_double(friend, "latitude"));
	                friend_location.setLongitude(safe_get_double(friend, "longitude"));
	                safe_put(friend, "distance", friend_location.distanceTo(current_location));
            	}
                ar.add(friend);
            }
        }

        // Only batches larger than 20 are trimmed, down to a multiple of four so rows come out
        // full. For example, 23 entries give diff 3 and 20 are kept, while 18 are kept as they
        // are. The trim runs before sorting, so the dropped entries follow key order, not
        // distance.
        final int diff = ar.size() % 4;
        if (ar.size() > 20) {
            for (int i = 0; i < diff; i++) {
                ar.remove(ar.size() - 1);
            }
        }

        // The own entry always sorts first; others sort by ascending distance.
        Collections.sort(ar, new Comparator<JSONObject>() {
            public int compare (JSONObject a, JSONObject b) {
            	if (safe_get(a, "id").equals(my_id)) {
            		return -1;
            	} else if (safe_get(b, "id").equals(my_id)) {
            		return 1;
            	} else {
                    return Double.compare(Shared.safe_get_double(a, "distance"), Shared.safe_get_double(b, "distance"));
            	}
            }
        });
        // Each batch is sorted on its own and then appended, so a later page never moves earlier
        // items.
        list_items.addAll(ar);
        // If the fragment has been detached, the list is still updated but the UI is not touched.
        if (getActivity() == null) {
            return;
        }

        // The adapter notification and the indicator reset run on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                refresh_view.onRefreshComplete();
            }
        });
    }

    /**
     * These LocationListener callbacks only log.
     */
    @Override
    public void onProviderDisabled(String provider) {
        Shared.trace("gps disabled");
    }

    @Override
    public void onProviderEnabled(String provider) {
        Shared.trace("gps enabled");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Shared.trace("gps status changed");
    }

    @Override
    public void onStop() {
        // Stops location updates while the fragment is hidden. onResume does not restart them;
        // only a refresh, search or update does.
        simpleLocationManager.stop();
        if (location_manager != null) {
            location_manager.removeUpdates(this);
            location_manager = null;
        }
        super.onStop();
    }
    
    public void onTreatMe(View v) {
        // Asks for confirmation first; on OK, onTreatMeOk is called by name.
        Shared.show_conform(getString(R.string.app_name),
        		__("近くにいる人に、「おごって♡」を伝えます"), this, "onTreatMeOk", true);
    }
    
    public void onTreatMeOk() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Sends an empty parameter map.
        Net.post(getActivity(), Define.URLPREFIX + "v3/treat-me", params, this, "treatMeResult", false);
    }
    
    /**
     * The response is ignored.
     */
    public void treatMeResult(String url, Object result, AjaxStatus status) {
    }
}
