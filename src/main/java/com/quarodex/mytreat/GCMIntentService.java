/*
 * Handles push-notification events for the app. On each message it posts a notification that opens
 * MainActivity with the push extras, then fetches the conversation list, caches it and broadcasts
 * ON_MESSAGE so open screens can refresh. Registration stores the new ID through Data.
 */
package com.quarodex.mytreat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gcm.GCMBaseIntentService;

import org.json.JSONObject;
import org.ixvetec.common.Data;
import org.ixvetec.common.Net;
import org.ixvetec.common.Shared;

public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}
	
	@Override
	public void onCreate() { 
		super.onCreate();
		
	    Shared.init_env(getApplicationContext(), Define.APP_ID, Define.BUNDLE_ID);     	
	}

	@Override
	protected void onError(Context context, String error_id) {
		Shared.trace("onError");
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		
		
		Bundle extras = intent.getExtras();
		// The sender's user ID serves as both the notification ID and the PendingIntent request
		// code; a non-numeric or missing value makes parseInt throw.
		int notify_id = Integer.parseInt(extras.getString("fromUserId"));
		Notification notify = new Notification(R.drawable.ic_ogorin, Shared.__("新着メッセージが届いています"), System.currentTimeMillis());

		
		Intent _intent = new Intent(getApplicationContext(), MainActivity.class);
		extras.putBoolean("is_notify", true);
		extras.putInt("notify_id", notify_id);
		
		// is_notify and notify_id travel with the original push extras, so MainActivity sees both.
		_intent.putExtras(new Bundle(extras));
		_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// A distinct request code per sender plus FLAG_UPDATE_CURRENT means a newer push from the
		// same sender replaces that intent's extras.
		PendingIntent pend_intent = PendingIntent.getActivity(getApplicationContext(), notify_id, _intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notify.setLatestEventInfo(getApplicationContext(), getString(R.string.app_name), Shared.__("新着メッセージが届いています"), pend_intent);
		
		
		NotificationManager notification_manager = (NotificationManager)getSystemService(Context .NOTIFICATION_SERVICE);
		// Clearing every notification first leaves only the latest message's notification visible.
		notification_manager.cancelAll();
		notification_manager.notify(notify_id, notify);
		
		
		checkNew();
        
    }
    
    private void checkNew(){
    	
    	AQuery aq = new AQuery(getApplicationContext()); 
		// AQuery delivers the result to conversationsResult by reflection, so that method must
		// stay public with this signature.
		aq.ajax(Define.URLPREFIX + "v3/conversations", Net.fillParams(null, getApplicationContext()), 
				JSONObject.class, this, "conversationsResult");
    }
    
    public void conversationsResult(String url, Object result, AjaxStatus status){

		JSONObject json = (JSONObject)result;
		// A failed request gives null, in which case nothing is cached and no broadcast is sent.
		if(json != null){
		
			Data.getInstance().saveJSONObject("conversations", json);
			
			Intent intent_ = new Intent();
			intent_.setAction("ON_MESSAGE");
			sendBroadcast(intent_);
		}
		
    }

	
	@Override
	protected void onRegistered(Context context, String reg_id) {
		Shared.trace("onRegistered");
		// The context is set before saving so that Data can store the ID even when this service is
		// the first to use it.
		Data.getInstance().setContext(context);
		Data.getInstance().save("gcm_reg_id", reg_id);

	}

	@Override
	protected void onUnregistered(Context context, String reg_id) {
		Shared.trace("onUnregistered");
	}

}
