/*
 * Shows the user's current point balance above a list of purchasable point packages supplied by
 * MainActivity. The balance comes from the credits endpoint on every onResume. It is also reloaded
 * whenever an "ON_CREDITS" broadcast arrives, which is received only between onStart and onStop.
 * Each package cell carries its JSON item as a tag, and tapping it passes that item's productId to
 * MainActivity.buy.
 */
package com.quarodex.mytreat;

import static org.ixvetec.common.Shared.safe_get;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import java.util.ArrayList;

import org.json.JSONObject;
import org.ixvetec.common.Net;
import org.ixvetec.common.Shared;

public class PointFragment extends SherlockFragment {
    ArrayList<JSONObject> sku_list;
    BroadcastReceiver receiver = null;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // Created once in onCreate, so onStart and onStop register and unregister the same
        // instance.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reload();
            }
        };
    }
    
    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle b) {
        View v = inflator.inflate(R.layout.activity_point, container, false);
        AQuery aq = new AQuery(getActivity(), v);
        // Kept blank until creditsResult fills it.
        aq.id(R.id.txt_current_point).text("");
        
        // ポイント一覧
        LinearLayout sku_container = (LinearLayout) v.findViewById(R.id.sku_container);
        sku_list = ((MainActivity) getActivity()).getSKUList();
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        for (JSONObject item : sku_list) {
            View cell = inflator.inflate(R.layout.listitem_sku, sku_container, false);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The 10 dp margin is converted to pixels and rounded up; at density 1.5 it is 15 px.
            lp.topMargin = (int)Math.ceil(dm.density * 10);
            AQuery aq2 = new AQuery(cell);
            
            // AQuery calls the public method onBuy with the tapped cell.
            aq2.clicked(this, "onBuy");
            aq2.id(R.id.txt_name).text(safe_get(item, "description"));
            aq2.id(R.id.txt_price).text(safe_get(item, "price"));
            
            // The tag is how onBuy finds the package that was tapped.
            cell.setTag(item);
            
            // 5 dp of padding, rounded up; at density 1.5, ceil(7.5) gives 8 px.
            int p = (int)Math.ceil(5f * dm.density);
            cell.setPadding(p, p, p, p);
            
            sku_container.addView(cell, lp);
        }
        
        return v;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        reload();
        ((MainActivity) getActivity()).setTitleBar(this, "point", 0, null, 0, null);
    }

	private void reload() {
        Net.post(getActivity(), Define.URLPREFIX + "v3/credits", null, this, "creditsResult", false);
	}

    public void creditsResult(String url, Object result, AjaxStatus status) {
    	JSONObject json = (JSONObject)result;
    	// A failed request leaves the label as it was.
    	if (json != null) {
            AQuery aq = new AQuery(getActivity(), getView());
            aq.id(R.id.txt_current_point).text(safe_get(json, "credits") + "ポイント");
    	}
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Must pair with the unregister in onStop, which removes this same receiver.
        getActivity().registerReceiver(receiver, new IntentFilter("ON_CREDITS"));
    }	

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(receiver);
    }
    
    public void onBuy(View v) {
        JSONObject item = (JSONObject) v.getTag();
        ((MainActivity) getActivity()).buy(Shared.safe_get(item, "productId"));
    }
}
