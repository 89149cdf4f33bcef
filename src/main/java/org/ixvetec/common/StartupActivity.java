/*
 * Startup screen that, on every resume, runs a chain of server calls and then opens the register
 * or main screen. Each network or prompt step names its continuation as a method-name string given
 * to Net or Shared.show_conform, so adResult, startupResult, doAfterStartup, myprofileResult and
 * doAfterMyProfile must stay public with these exact names. The order is: ad request, then
 * v3/startup, an optional prompt, then either registration or v3/myprofile, another optional
 * prompt, an optional profile-photo download, and finally the main activity. The response fields
 * carry each reply from its callback to the step that runs after the prompt.
 */
package org.ixvetec.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;
import org.ixvetec.R;

public class StartupActivity extends Activity {
	JSONObject	myprofileResult,
				startupResult;
	
	// //////////////////////////////////////////////////////////////////
	// For GA Service
	@Override
	public void onStart() {
		super.onStart();

		// Analytics tracking starts here, stops in onStop and gets its context in onCreate, but
		// only when the application enables it.
		if( ((AbstractApplication) getApplication()).isEnableGA() )
			EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();

		if( ((AbstractApplication) getApplication()).isEnableGA() )
			EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_startup);
		
		if( ((AbstractApplication) getApplication()).isEnableGA() )
			EasyTracker.getInstance().setContext(this);
	}

	@Override protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		/*
		 * 初始化 Net
		 */
		Net.isAutoPrompt = false;
		AbstractApplication application = (AbstractApplication) getApplication();
		// Shared's environment is set up before the first Net call below.
		Shared.init_env(this, application.getAppID(), application.getBundleID());
		
		// Stores seconds since the epoch as a decimal string, for example 1700000000123 ms becomes
		// "1700000000".
		Data.getInstance().save("last_run_sec", Integer.toString((int) (System.currentTimeMillis() / 1000), 10));
		/*
		 * get adURL, then call [startup]
		 */
		Net.get(this, application.getAdURL(), this, "adResult",
				Shared.is_empty(Data.getInstance().loadJSONObject("ad")) );
	}
	
	public void adResult(String url, Object jsonObj, AjaxStatus status) {
		AbstractApplication application = (AbstractApplication) getApplication();
		JSONObject json = null;
		// Both branches go on to startup, so a missing ad reply never stalls the chain; only a
		// non-null reply replaces the saved ad.
		if( jsonObj == null ) {
			Net.post(this, application.getURLPrefix() + "v3/startup", null, this, "startupResult", true);				
		} else {
			json = (JSONObject) jsonObj;
			Data.getInstance().saveJSONObject("ad", json);
			Net.post(this, application.getURLPrefix() + "v3/startup", null, this, "startupResult", true);				
		}
	}
	
    public void startupResult(String url, Object jsonObj, AjaxStatus status) {
    	JSONObject json = (JSONObject) jsonObj;
    	// A null reply ends the chain here, leaving this screen shown until the next resume.
    	if( json != null ) {
    		startupResult = json;
    		final String prompt = Shared.safe_get(json, "prompt");
    		if( Shared.is_not_empty(prompt) ) {
    			// When the server sends a prompt, the chain waits for the dialog to call
    			// doAfterStartup by name.
    			Shared.show_conform(null, prompt, this, "doAfterStartup", false);
    		} else {
    			doAfterStartup();
    		}
    	}
    }
    
    public void doAfterStartup() {
    	JSONObject json = startupResult;
		Data.getInstance().saveJSONObject("startup", json);
		
		final String next_url = Shared.safe_get(json, "openURL");
		final AbstractApplication application = (AbstractApplication) getApplication();
		// An openURL ending in "/register" sends the user to registration and skips the profile
		// request.
		if(next_url.endsWith("/register")) {
			startActivity(new Intent().setClass( this, application.getRegisterActivityClass() ));
			finish();
		} else {
			Net.post(this, application.getURLPrefix() + "v3/myprofile", null, this, "myprofileResult", true);
		}
    }
    
    
    public void myprofileResult(String url, Object jsonObj, AjaxStatus status) {
    	JSONObject json = (JSONObject) jsonObj;
    	if( json != null ) {
    		myprofileResult = json;
    		final String prompt = Shared.safe_get(json, "prompt");
    		if( Shared.is_not_empty(prompt) ) {
    			Shared.show_conform(null, prompt, this, "doAfterMyProfile", false);
    		} else {
    			doAfterMyProfile();
    		}
    	}
    }

    public void doAfterMyProfile() {
    	JSONObject json = myprofileResult;
		Data.getInstance().saveJSONObject("myprofile", json);
		
		/*
		 * 圖片設定好後自行 save
		 */
		final String my_photo_path = Data.getInstance().loadString("my_photo_path"); 
		final String img_url = Shared.safe_get( Shared.safe_get_object(myprofileResult, "user"), "photoLargeUrl" );
		// The photo is fetched only when no local copy is recorded, the URL is present, and it
		// does not contain "no-photo".
		if( Shared.is_empty(my_photo_path) && Shared.is_not_empty(img_url) && -1 == img_url.indexOf("no-photo")  ) {
			AQuery aq = new AQuery(this);
			aq.ajax(img_url, byte[].class, new AjaxCallback<byte[]>() {
				@Override
				public void callback(String url, byte[] object, AjaxStatus status) { 
					File file = AbstractMainActivity.getImageFile();
					// object is null when the download failed
					if( object != null ) {
						try {
							FileOutputStream fout = new FileOutputStream( file );
							try {
								fout.write(object);
							} finally {
								fout.close();
							}
							// The path is saved only after a successful write, so a failed
							// download is retried on a later startup.
							Data.getInstance().save("my_photo_path", file.getAbsolutePath());
						} catch (IOException e) {}
					}
					
					// The next page opens whether or not the download succeeded.
					doNextPage();
				}
			});
		} else {
			doNextPage();
		}
    }
    
    private void doNextPage() {
    	final AbstractApplication application = (AbstractApplication) getApplication();
    	
	    startActivity(new Intent().setClass( this, application.getMainActivityClass() ));
	    // finish removes this screen so Back does not return to the startup chain.
	    finish();
    }
}
