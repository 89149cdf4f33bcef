/*
 * Keeps one shared application context and uses it to read and write the app's default
 * SharedPreferences as strings, booleans, ints, JSON objects and arrays of JSON objects. JSON
 * values are also held in a per-key soft-referenced cache, so repeated loads can skip parsing
 * until the garbage collector clears an entry. setContext must run before any load or save,
 * because every preferences call passes the stored context.
 */
package org.ixvetec.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.lang.ref.SoftReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Data {
	
	
	/**
	 * Created eagerly; the private constructor leaves this as the only instance.
	 */
	private static final Data instance = new Data();

	Context	context;
	
	public static Data getInstance() {
		return instance;
	}
	
	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		// Storing the application context rather than the one passed in keeps the singleton from
		// holding on to the caller, such as an Activity.
		this.context = context.getApplicationContext();
	}

	/**
	 * Prevents instantiation.
	 */
	private Data() {}

	// Soft-referenced cache of parsed preference values
	HashMap<String, SoftReference<Object>> cache = new HashMap<String, SoftReference<Object>>();
	
	/**
	 * A live cache entry is returned as the very same object, so changes made to it are seen by
	 * later loads. A missing, empty or unparsable string yields a fresh empty object that is not
	 * cached, so the next call reads preferences again.
	 */
	public JSONObject loadJSONObject(String key) {
		SoftReference<Object> ref = cache.get(key);
		JSONObject result;
		if (ref != null && ref.get() != null) {
			result = (JSONObject) ref.get();
		}
		else
		{
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			String str = sp.getString(key, "");
			if (str.isEmpty()) {
				result = new JSONObject();
			}
			else
			{
				try {
					result = new JSONObject(str);
					cache.put(key, new SoftReference<Object>(result));
				} catch (JSONException e) {
					e.printStackTrace();
					result = new JSONObject();
				}
			}
		}
		return result;
	}
	/**
	 * commit writes synchronously. The caller's own object goes into the cache, so later changes
	 * to it show up in loads even without another save.
	 */
	public void saveJSONObject(String key, JSONObject value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value.toString());
		editor.commit();
		cache.put(key, new SoftReference<Object>(value));
	}
	
	/**
	 * Unlike loadJSONObject, whatever Shared.to_array returns is cached, including the result for
	 * a missing key.
	 */
	public JSONObject[] loadJSONArray(String key) {
		SoftReference<Object> ref = cache.get(key);
		JSONObject[] result;
		if (ref != null && ref.get() != null) {
			result = (JSONObject[]) ref.get();
		}
		else
		{
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			String str = sp.getString(key, "");
			result = Shared.to_array(str);
			cache.put(key, new SoftReference<Object>(result));
		}
		return result;
	}
	public void saveJSONArray(String key, JSONObject[] values) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, Shared.to_string(values));
		editor.commit();
		cache.put(key, new SoftReference<Object>(values));
	}
	
	public void save(String key, String value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	public void save(String key, boolean value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	public void save(String key, int value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	/**
	 * Missing keys read as "", false and 0, so a stored default looks the same as an absent key.
	 */
	public String loadString(String key) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString(key, "");
	}
	
	public boolean loadBoolean(String key) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getBoolean(key, false);
	}
	
	public int loadInt(String key) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getInt(key, 0);
	}

}
