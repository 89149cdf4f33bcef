/*
 * Issues GET, POST and download requests through AQuery, each with a progress dialog, and hands
 * the result to a named method on a caller-supplied handler by reflection. POST parameters are
 * merged with fixed app and device fields, including a persistent device id from get_uuid. Each
 * request is a Callback held in the static active_objects list from the moment it is issued until
 * execCallback removes it. A null response opens a dialog that lets the user retry, and cancel
 * unless that is disabled, before the handler is called.
 */
package org.ixvetec.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class Net {
	/**
	 * Sent unchanged in every POST, together with APP_ID; both stay null unless assigned
	 * elsewhere.
	 */
	public static String BUNDLE_ID = null;
	public static String APP_ID = null;
	
	/**
	 * When true, a non-empty "prompt" field in any JSON response is shown to the user.
	 */
	public static boolean isAutoPrompt = true;
	
	
	//Download
	private static ArrayList<Callback> active_objects = new ArrayList<Net.Callback>();
	public static void download(Activity activity,
			String url, File dist, Object handler, String callback, boolean is_disable_cansel) {
		Callback cb = new Callback(activity, url, handler, callback, is_disable_cansel);
		// dist must be set before run, because run uses it to choose the download branch; the
		// handler then receives a File.
		cb.dist = dist;
		cb.run();
		active_objects.add(cb);
	}
	
	//GET
	public static void get(Activity activity,
			String url, Object handler, String callback, boolean is_disable_cansel) {
		// Neither params nor dist is set, so run sends a plain GET.
		Callback cb = new Callback(activity, url, handler, callback, is_disable_cansel);
		cb.run();
		active_objects.add(cb);
	}
	
	//Common params
	public static String get_uuid() {
		// Lookup order is preferences, then the hidden file on external storage, then a fresh
		// random UUID. The file is written only when it is absent, so an id already there is never
		// replaced. A newly generated id is saved to preferences at once, so it holds even when the
		// file is empty or cannot be written.
		String uuid = Data.getInstance().loadString("uniqueIdentifier");
		//Save file
		File file = new File(Environment.getExternalStorageDirectory(), ".chatnow.txt");
		if (Shared.is_empty(uuid)) {
			if (file.exists()) {
				try {
					FileReader reader = new FileReader(file);  
					BufferedReader br = new BufferedReader(reader);  
					uuid = StringUtils.trim(br.readLine());
					br.close();
				} catch (Exception ex) {
					Log.w("", ex);
				}
			}
			// The value read from the file, even an empty one, is stored at once; an empty result
			// is replaced in the next step.
			Data.getInstance().save("uniqueIdentifier", uuid);
		}
		if (Shared.is_empty(uuid)) {
			uuid = UUID.randomUUID().toString();
			Data.getInstance().save("uniqueIdentifier", uuid);
		}
		if (!file.exists()) {
			try {
				BufferedWriter bw = new BufferedWriter(new FileWriter(file, false));
				bw.write(uuid);
				bw.close();
			} catch (Exception ex) {
				Log.w("", ex);
			}
		}
		return uuid;
	}
	
	@SuppressWarnings("deprecation")
	public static HashMap<String, Object> fillParams(
			Map<String, ?> _params, Context context) {
		if (_params == null)
			_params = new HashMap<String, Object>();
		// File values pass through as objects, other values become their toString form, and null
		// values are dropped; for example, Integer 5 becomes "5".
		HashMap<String, Object> params = new HashMap<String, Object>(_params.size() + 5);
		for (String key : _params.keySet()) {
			Object v = _params.get(key);
			if (v != null) {
				if (v instanceof File)
					params.put(key, v);
				else
					params.put(key, v.toString()); //fallback
			}
		}
		
		//バンドルバージョン
		try {
			// If the package lookup fails, the two version keys are simply left out.
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			params.put("bundleVersion", info.versionName);
			params.put("appVersion", info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		//uuid
		String uuid = get_uuid();
		// The registration id is added only when one has been stored and is non-empty.
		String gcm_reg_id = Data.getInstance().loadString("gcm_reg_id");
		if (Shared.is_not_empty(gcm_reg_id))
			params.put("gcm_reg_id", gcm_reg_id);
		
		params.put("uniqueIdentifier", uuid);
		
		// These puts follow the copy of the caller's map, so any caller entry with the same key is
		// overwritten.
		params.put("bundleIdentifier", BUNDLE_ID);
		params.put("realBundleIdentifier", context.getApplicationContext().getPackageName());
		params.put("appId", APP_ID);
		
		params.put("coreVersion", "1.3.7");
		params.put("extVersion", "5");
		
		// Device information
		params.put("name", Build.MODEL);
		params.put("model", Build.FINGERPRINT);
		params.put("systemName", Build.VERSION.RELEASE);
		params.put("systemVersion", Build.VERSION.SDK_INT);
		params.put("languageCode", Shared.get_lang_code());
		// A language code "ja" and country code "jp" give "ja_JP".
		params.put("localeIdentifier", Shared.get_lang_code().toLowerCase(Locale.getDefault()) + "_" + Shared.get_country_code().toUpperCase(Locale.getDefault()));
		params.put("preferredLanguages", Shared.get_lang_code());
		
		return params;
	}
	//*************************************************************************************** Post
	//Post
	public static void post(Activity activity,
			String url, Map<String, ?> _params, Object handler, String callback, boolean is_disable_cansel) {
		// Hide the soft keyboard
		try {
			// When the activity has no tabcontent view, findViewById returns null and the
			// resulting NullPointerException is swallowed, so the request still goes out.
			InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(activity.findViewById(android.R.id.tabcontent).getWindowToken(), 0);
		} catch(NullPointerException e) {
		}
		
		Callback cb = new Callback(activity, url, handler, callback, is_disable_cansel);
		// fillParams always returns a map, so POST requests take the params branch in run even
		// when _params is null.
		cb.params = fillParams(_params, activity);
		
		cb.run();
		active_objects.add(cb);
	}
	
	//Callback
	public static class Callback {
		Activity activity;
		String url;
		/**
		 * Weak, so a pending request does not keep its handler alive; if the handler has been
		 * collected, the result is dropped.
		 */
		Reference<Object> handler;
		String callback;
		boolean is_disable_cansel;
		Map<String, ?> params;
		File dist;
		public Callback(Activity activity,
				String url, Object handler, String callback, boolean is_disable_cansel) {
			super();
			this.activity = activity;
			this.url = url;
			this.handler = new WeakReference<Object>(handler);
			this.callback = callback;
			this.is_disable_cansel = is_disable_cansel;
		}
		AQuery aq;
		public void run() {
			//Proggress
			aq = new AQuery(activity);
			Dialog dlg = new CustomProgressDialog(activity);
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			//ajax
			if (params != null) {
				aq.progress(dlg).ajax(url, params, JSONObject.class, this, "result");
			}
			else if (dist != null) {
				aq.progress(dlg).download(url, dist, this, "downloadResult");
			}
			else {
				aq.progress(dlg).ajax(url, JSONObject.class, this, "result");
			}
		}
		
		/**
		 * For downloads the handler method is looked up taking a File, falling back to Object.
		 * Otherwise it receives the url, the data and the last AjaxStatus.
		 */
		final void execCallback(Object data) {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			Object handler2 = handler.get();
			if (handler2 != null) {
				if (dist != null) {
					Class<?>[] SIG = new Class<?>[] { File.class };
					Class<?>[] DEFAULT_SIG = new Class<?>[] { Object.class };
					AQUtility.invokeHandler(handler2, callback, true, true, SIG, DEFAULT_SIG, data);
					this.aq = null; this.activity = null;
				}
				else {
					Class<?>[] AJAX_SIG = new Class<?>[] { String.class, Object.class, AjaxStatus.class };
					Class<?>[] DEFAULT_SIG = new Class<?>[] { String.class, Object.class, AjaxStatus.class };
					AQUtility.invokeHandler(handler2, callback, true, true, AJAX_SIG,
							DEFAULT_SIG, url, data, last_status);
					this.aq = null; this.activity = null;
				}
			}
			// The callback leaves active_objects whether or not its handler is still there.
			active_objects.remove(this);
		}
		
		private Object checkResult(JSONObject json) {
			// A null response opens a dialog that the back key cannot dismiss and returns null, so
			// result skips execCallback. Retry calls run again. Cancel, offered only when
			// is_disable_cansel is false, calls execCallback with null data. The message depends
			// on whether any network is active or connecting.
			if (json == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(Shared.__("通信に失敗しました"));
				ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = cm.getActiveNetworkInfo();
		        if (info == null || !info.isConnectedOrConnecting())
					builder.setMessage(Shared.__("電波の良いところで再度お試し下さい"));
				else
					builder.setMessage(Shared.__("サービスが混雑しています"));
				builder.setPositiveButton(Shared.__("Retry"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						run();
					}
				});
				if (!is_disable_cansel)
					builder.setNegativeButton(Shared.__("キャンセル"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							execCallback(null);
						}
					});
				builder.setCancelable(false);
				builder.create().show();
				json = null;
			}
			else
			{
				if (Net.isAutoPrompt) {
					String prompt = Shared.safe_get(json, "prompt");
					if (Shared.is_not_empty(prompt))
						Shared.show_message(prompt);
				}
				// Remember the server's approval state
				boolean approved = Shared.safe_get_bool(json, "approved");
				// The stored approval value changes only when the response carries the key;
				// otherwise the old value stays.
				if (json.has("approved"))
					Data.getInstance().save("approved", approved);
			}
			return json;
		}
		
		AjaxStatus last_status;
		public void result(String url, JSONObject json, AjaxStatus status) {
			//check result
			Shared.trace(status.getError());
			Shared.trace(status.getMessage());
			// Stored before checkResult, because execCallback passes last_status on to the
			// handler.
			last_status = status;
			Object data = checkResult(json);
			if (data != null) {
				//Do callback
				execCallback(data);
			}
		}
		
		public void downloadResult(String url, File file, AjaxStatus status) {
			// A null file leads to the same failure dialog as a null JSON response; Retry runs the
			// download again because dist is still set.
			if (file != null) {
				execCallback(file);
			}
			else {
				checkResult(null);
			}
		}
	}
}
