/*
 * Stand-in for the GCM client library's GCMBaseIntentService: hands the push service's RECEIVE
 * intents to onMessage and its REGISTRATION intents to onRegistered, onUnregistered or onError.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        String action = intent.getAction();
        // Only these two actions are handled; the library also handles its own retry action,
        // deleted-messages notices and backoff retries on SERVICE_NOT_AVAILABLE errors, none of
        // which happen here.
        if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            onMessage(context, intent);
        } else if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
            SharedPreferences prefs = context.getSharedPreferences(GCMRegistrar.PREFERENCES, MODE_PRIVATE);
            String regId = intent.getStringExtra("registration_id");
            if (regId != null) {
                prefs.edit().putString(GCMRegistrar.PROPERTY_REG_ID, regId).commit();
                onRegistered(context, regId);
            } else if (intent.getStringExtra("unregistered") != null) {
                String old = prefs.getString(GCMRegistrar.PROPERTY_REG_ID, "");
                prefs.edit().remove(GCMRegistrar.PROPERTY_REG_ID).commit();
                onUnregistered(context, old);
            } else {
                onError(context, intent.getStringExtra("error"));
            }
        }
    }
}
