/*
 * Lists nearby users. reload starts location updates, and each update stores current_location and
 * posts it to v3/peoplenearby. The response is de-duplicated, given distances, filtered by gender,
 * trimmed, sorted and appended to list_items for the subclass's adapter. A first-page result
 * clears the list first. A next-page request sends the current list size as its offset, and its
 * result is appended. Location updates stop once accuracy is under 200 m, and also in onStop.
 */
package org.ixvetec.common;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.callback.AjaxStatus;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.orangesignal.android.location.BetterLocationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONObject;

abstract public class AbstractPeopleFragment extends SherlockFragment {
	/**
	 * Created in onCreate, started by reload and stopped in onStop.
	 */
	private SimpleLocationManager simpleLocationManager;
	public enum Filter {
		ALL,
		MALE,
		FEMALE
	};
	/**
	 * Allocated only when null, so a list set beforehand is kept. The adapter shows this same
	 * list.
	 */
	public ArrayList<JSONObject> list_items;
	protected ArrayAdapter<JSONObject> adapter;
	protected String my_id = null;
	protected Filter filter = Filter.ALL;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		simpleLocationManager = new SimpleLocationManager(
				(LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE));
		if(list_items == null) {
			list_items  = new ArrayList<JSONObject>(1024);
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// Re-read on each resume from the cached "myprofile" user. Used to flag and sort the
		// user's own entry.
		JSONObject profile = Data.getInstance().loadJSONObject("myprofile");
		JSONObject user = Shared.safe_get_object(profile, "user");
		my_id = Shared.safe_get(user, "id");
	}

	@Override
	public void onStop() {
		simpleLocationManager.stop();
		super.onStop();
	}
	
	protected void reload() {
		simpleLocationManager.start();
	}
	
	protected abstract PullToRefreshBase getRefreshView();

	/**
	 * Each View overload and no-argument form sets the filter and reloads the first page.
	 */
	public void onFilterAll(View button) {
		onFilterAll();
	}
	public void onFilterAll() {
		filter = Filter.ALL;
		loadData(false);
	}
	public void onFilterMale(View button) {
		onFilterMale();
	}
	public void onFilterMale() {
		filter = Filter.MALE;
		loadData(false);
	}
	
	public void onFilterFemale(View button) {
		onFilterFemale();
	}
	public void onFilterFemale() {
		filter = Filter.FEMALE;
		loadData(false);
	}
	public void loadData(boolean is_next) {
        // Does nothing until a location has arrived, so reload must run first.
        if(current_location!=null) {
    		HashMap<String, Object> params = new HashMap<String, Object>();
    		params.put("latitude", String.valueOf(current_location.getLatitude()));
    		params.put("longitude", String.valueOf(current_location.getLongitude()));
        	if(is_next) {
        		params.put("more", "1");
        		// The offset is the count already loaded: with 40 items, "from" is "40". The reply
        		// goes to peoplenearbyResultNext, which appends without clearing.
        		params.put("from", String.valueOf(list_items.size()));
        		Net.post(getActivity(), ((AbstractApplication)getActivity().getApplication()).getURLPrefix()+"v3/peoplenearby",
        				params, this, "peoplenearbyResultNext", false);
        	} else {
        		Net.post(getActivity(), ((AbstractApplication)getActivity().getApplication()).getURLPrefix()+"v3/peoplenearby",
        				params, this, "peoplenearbyResult", false);
        	}
        }
	}

    /**
     * A fresh load empties the list before parsing. A failed reply therefore leaves the list
     * empty.
     */
    public void peoplenearbyResult(String url, Object result, AjaxStatus status) {
    	list_items.clear();
    	peoplenearbyResultNext(url, result, status);
    }
    
	public Location current_location = null;
    
	public void peoplenearbyResultNext(String url, Object result, AjaxStatus status) {
		JSONObject json = (JSONObject)result;
		if(json != null) {
			// Ids already shown are collected so repeats from a later page are skipped.
			final HashSet<String> ids = new HashSet<String>(list_items.size());
			for(JSONObject o : list_items) {
				String id = Shared.safe_get(o, "id");
				ids.add(id);
			}
			// "users" is a JSON object keyed by name rather than an array. Its key order has no
			// meaning here, so sorting happens below.
			JSONObject obj = Shared.safe_get_object(json, "users");
			ArrayList<JSONObject> ar = new ArrayList<JSONObject>(obj.length());
			for(Iterator i = obj.keys(); i.hasNext();) {
				String name = (String) i.next();
				JSONObject item = Shared.safe_get_object(obj, name);
				String id = Shared.safe_get(item, "id");
				// Entries with no nickName are dropped. The user's own entry gets distance 0 and
				// the is_me flag instead of a computed distance.
				if(!ids.contains(id) && !Shared.is_empty(Shared.safe_get(item, "nickName"))) {
					if(Shared.safe_get(item,  "id").equals(my_id)) {
						Shared.safe_put(item, "distance", 0.0f);
						Shared.safe_put(item, "is_me", true);
					} else {
						// Copies the current location, then sets this user's coordinates so
						// distanceTo gives metres.
						Location loc = new Location(current_location);
						loc.setLatitude(Shared.safe_get_double(item, "latitude"));
						loc.setLongitude(Shared.safe_get_double(item, "longitude"));
						Shared.safe_put(item, "distance", loc.distanceTo(current_location));
					}
					// Filtering happens after distance is set. ALL keeps every entry.
					if((filter == Filter.FEMALE && !"female".equals(Shared.safe_get(item, "gender")))
							|| (filter == Filter.MALE && !"male".equals(Shared.safe_get(item, "gender")))) {
						continue;
					}
					ar.add(item);
				}
			}
			
			// for larger pages, drop the tail so the count is a multiple of four
			int diff = ar.size() % 4;
			// diff is taken before removal: 23 items gives diff 3, leaving 20, while 18 items stay
			// as they are. Trimming runs before the sort, so the dropped entries follow key order,
			// not distance.
			if(ar.size() > 20) {
				for(int n=0;n < diff;n++) {
					ar.remove(ar.size()-1);
				}
			} 

			// Own entry first, then ascending distance. Only this page is sorted, so across pages
			// list_items stays in page order.
			Collections.sort(ar, new Comparator<JSONObject>()
            {
            	public int compare(JSONObject a, JSONObject b)
            	{
            		if(Shared.safe_get(a, "id").equals(my_id)) {
            			return -1;
            		} else if(Shared.safe_get(b, "id").equals(my_id)) {
            			return 1;
            		} else {
            			return Double.compare(Shared.safe_get_double(a, "distance"), Shared.safe_get_double(b, "distance"));
            		}
            	}
            });
			
			list_items.addAll(ar);
			// If the fragment has detached, the items are still appended but no UI update runs.
			if(getActivity() == null) {
				return;
			}
			
			// Adapter change notification and refresh completion must run on the UI thread.
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
					AbstractPeopleFragment.this.getRefreshView().onRefreshComplete();
				}
			});
		} else {
			// A null result, for example a failed request, still ends the pull-to-refresh spinner.
			adapter.notifyDataSetChanged();
			getRefreshView().onRefreshComplete();
		}
	}
	final class SimpleLocationManager extends BetterLocationManager {
		public SimpleLocationManager(LocationManager locationManager) {
			super(locationManager);
		}

		@Override
		protected void onLocationProviderNotAvailable() {
			// Offers the system location settings. The negative button just closes the dialog.
			new AlertDialog.Builder(getActivity())
            .setTitle("現在地機能を改善")
            .setMessage("現在、位置情報は一部有効でないものがあります。次のように設定すると、もっともすばやく正確に現在地を検出できるようになります:\n\n"
            		+ "● 位置情報の設定でGPSとワイヤレスネットワークをオンにする\n\n● Wi-Fiをオンにする")
            .setPositiveButton("設定", new DialogInterface.OnClickListener() {
                @Override
				public void onClick(DialogInterface dialog, int which) {
                	try {
                        // If no activity handles the settings intent, the exception is swallowed
                        // and nothing opens.
                        Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(i);
                	} catch(ActivityNotFoundException e) { }
				}
            })
            .setNegativeButton("スキップ", new DialogInterface.OnClickListener() {
                @Override
				public void onClick(DialogInterface dialog, int which) {

                }
            })
            .create().show();
		}

		@Override
		protected void onLocationProgress(long time) {
			// Time 0 with no location yet is treated as the start of a fix, so the user gets one
			// notice.
			if (getCurrentLocation() == null && time == 0) {
				final Context context = getActivity().getApplicationContext();
				Toast.makeText(context, "GPS情報を取得しています。", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onLocationTimeout() {
			// A timeout with no location at all shows a notice and ends the refresh spinner.
			if (getCurrentLocation() == null) {
				final Context context = getActivity().getApplicationContext();
				Toast.makeText(context, "一時的に現在地を検出できません。", Toast.LENGTH_LONG).show();
				AbstractPeopleFragment.this.getRefreshView().onRefreshComplete();
			}
		}

		@Override
		protected void onUpdateLocation(Location location, int updateCount) {
			// Each update reloads the first page, replacing the list with results for the newer
			// location.
			current_location = location;
			loadData(false);
			
			Log.d("", "Accuracy: "+current_location.getAccuracy());
			// Without accuracy data the manager keeps listening.
			if(current_location.hasAccuracy() && current_location.getAccuracy()<200) {
				// 200m以上は不要
				stop();
			}
		}
	}
}
