/*
 * Static helpers for an Android app: they load a per-language Localizable.strings asset into a
 * key-to-text map used by __ and the dialogs, read JSON without throwing, move between fragments,
 * show confirm, message and list dialogs, and prepare directories and bitmaps on disk. One of the
 * init_env overloads has to run first, because it fills the shared handler, the weak context and
 * the string map that later calls read. Only the Activity overload sets the activity that
 * send_text and the dialogs are built on. Fragment moves share the is_moving flag, and dialog
 * callbacks reach their target through static weak references set when each dialog is shown.
 */
package org.ixvetec.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import com.androidquery.util.AQUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ixvetec.R;

public final class Shared
{

	/**
	 * Set by push_fragment and pop_fragment and cleared by the posted runnable, so any further
	 * push or pop requested within the 300 ms delay is ignored.
	 */
	static boolean is_moving = false;

	public Shared()
	{
	}


	/**
	 * Held weakly and filled with the application context by init_env; asset loading, the fragment
	 * runnables and directory lookups all go through get().
	 */
	private static WeakReference<Context> context;

	/**
	 * Set only by the Activity overload of init_env; dialogs and send_text are built on it.
	 */
	private static WeakReference<Activity> activity;

	/**
	 * Maps a localized key to its text after the escape conversions done in init_env.
	 */
	private static HashMap<String, String> string_map;

	/**
	 * Created in init_env, so it posts to the looper of the thread that called init_env.
	 */
	private static Handler handler;

	/**
	 * Keeps the activity weakly, then does the shared setup with its application context.
	 */
	public static void init_env(Activity activity, String app_id, String bundle_id)
	{
		Shared.activity = new WeakReference<Activity>(activity);
		init_env(activity.getApplicationContext(), app_id, bundle_id);
	}

	public static void init_env(Context context, String app_id, String bundle_id)
	{

		Net.APP_ID = app_id;
		Net.BUNDLE_ID = bundle_id;

		handler = new Handler();
		Shared.context = new WeakReference<Context>(context.getApplicationContext());
		Data.getInstance().setContext(context);



		string_map = new HashMap<String, String>(512);
		// load_asset_str picks the language folder from the default locale and falls back to
		// English.
		String data = load_asset_str("Localizable.strings");



		// Each line of the form "key" = "value"; gives one entry, with each non-greedy group
		// ending at the first quote that is followed by the equals sign or the semicolon; lines
		// that do not match, such as blanks, are skipped.
		Pattern p = Pattern.compile("\"(.+?)\"\\s*=\\s*\"(.+?)\"\\s*;");


		String v, k;

		for (String line : data.split("\n"))
		{
			Matcher m = p.matcher(line);
			if (m.find())
			{
				v = m.group(2);
				k = m.group(1);

				// Logs the raw pair and then the converted pair for keys containing this text.
				if (m.group(1).indexOf("CRAZYだ") != -1)
				{
					trace(k);
					trace(v);
				}

				// Turns the two-character sequence backslash-n into a real newline, so "A\nB" in
				// the file becomes two lines.
				v = v.replaceAll("\\\\n", "\n");
				k = k.replaceAll("\\\\n", "\n");

				// %@ placeholders become %s so the text can be passed to String.format.
				v = v.replaceAll("%@", "%s");
				k = k.replaceAll("%@", "%s");

				// Escaped quotes lose their backslash; a key repeated later in the file overwrites
				// the earlier entry through put.
				v = StringUtils.replace(v, "\\\"", "\"");
				k = StringUtils.replace(k, "\\\"", "\"");

				if (m.group(1).indexOf("CRAZYだ") != -1)
				{
					trace(k);
					trace(v);
				}

				string_map.put(k, v);
			}
		}

		Log.d("", string_map.toString());

	}


	/**
	 * A key with no entry comes back unchanged, so untranslated keys show as their own text;
	 * string_map is null until init_env has run.
	 */
	public static String __(String key)
	{
		String s = string_map.get(key);
		if (s != null)
		{
			return s;
		}
		else
		{
			return key;
		}
	}

	/**
	 * Nothing is logged for null.
	 */
	public static void trace(Object o)
	{
		if (o != null)
		{
			Log.d("", o.toString());
		}
	}

	public static void trace(Object o, String tag)
	{
		if (o != null)
		{
			Log.d(tag, o.toString());
		}
	}

	/**
	 * Reduces the default locale to its language part, e.g. "ja_JP" gives "ja", then loads the
	 * asset for that language.
	 */
	@SuppressLint("DefaultLocale")
	public static String load_asset_str(String path)
	{
		String locale = Locale.getDefault().toString();

		if (-1 != locale.indexOf('_'))
		{
			locale = locale.split("_")[0];
		}

		locale = locale.toLowerCase(Locale.getDefault());

		return load_asset_str(path, locale);
	}



	/**
	 * Inserts a "<locale>.lproj" folder before the last '-'-separated segment, so "a-b.txt" with
	 * "ja" opens "a/ja.lproj/b.txt" and "Localizable.strings" opens
	 * "ja.lproj/Localizable.strings"; if that asset cannot be opened it tries the "en.lproj"
	 * folder, then the path as given, and returns null when all of them fail.
	 */
	public static String load_asset_str(String path, String locale)
	{
		if (locale != null)
		{
			ArrayList<String> ar = new ArrayList<String>(Arrays.asList(path.split("-")));
			ar.add(ar.size() - 1, locale + ".lproj");

			String path2 = StringUtils.join(ar, '/');

			try
			{
				return to_str(context.get().getAssets().open(path2));
			}
			catch (IOException e)
			{
				;
			}
		}



		// Reached with a null locale or after the locale file failed to open.
		ArrayList<String> ar = new ArrayList<String>(Arrays.asList(path.split("-")));
		ar.add(ar.size() - 1, "en" + ".lproj");

		String path2 = StringUtils.join(ar, '/');

		String s;

		try
		{
			s = to_str(context.get().getAssets().open(path2));
		}
		catch (IOException e)
		{
			try
			{
				s = to_str(context.get().getAssets().open(path));
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
				s = null;
			}

		}


		return s;
	}


	/**
	 * Reads the whole stream one character at a time with the platform default charset and closes
	 * it; returns null if reading fails.
	 */
	public static String to_str(InputStream in)
	{


		BufferedReader reader = new BufferedReader(new InputStreamReader(in));

		StringBuilder buf = new StringBuilder(1024);


		try
		{
			int c;
			while (true)
			{
				c = reader.read();
				if (c == -1)
				{
					break;
				}

				buf.append((char) c);
			}
			reader.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}


		return buf.toString();
	}

	/**
	 * Offers plain text to any app that handles ACTION_SEND; needs the Activity overload of
	 * init_env.
	 */
	public static void send_text(String text)
	{

		Intent i = new Intent();
		i.setAction(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_TEXT, text);

		activity.get().startActivity(i);
	}

	/**
	 * Counts as empty: null, a zero-length object array, a JSON object or array with no entries,
	 * the empty string and an empty Collection; any other value, including a zero-length primitive
	 * array, is not empty.
	 */
	public static boolean is_empty(Object value)
	{
		if (value == null)
		{
			return true;
		}
		else if (value instanceof Object[] && ((Object[]) value).length == 0)
		{
			return true;
		}
		else if (value instanceof JSONObject && ((JSONObject) value).length() == 0)
		{
			return true;
		}
		else if (value instanceof JSONArray && ((JSONArray) value).length() == 0)
		{
			return true;
		}
		else if (value instanceof String && ((String) value).isEmpty())
		{
			return true;
		}
		else if (value instanceof Collection && ((Collection) value).isEmpty())
		{
			return true;
		}

		return false;

	}

	public static boolean is_not_empty(Object value)
	{
		return !Shared.is_empty(value);
	}

	/**
	 * Returns the first argument that is neither null nor "", else "", so the result is never
	 * null.
	 */
	public static String or(String first, String second)
	{
		if (is_not_empty(first))
		{
			return first;
		}

		if (is_not_empty(second))
		{
			return second;
		}

		return "";

	}


	/**
	 * Set while show_message has a dialog open, so a second message is dropped until OK or cancel.
	 */
	private static boolean is_message_show = false;

	/**
	 * Posts the move 300 ms later on the handler; while is_moving is true the call does nothing.
	 */
	public static void push_fragment(Fragment from, Fragment to)
	{
		if (!is_moving)
		{
			is_moving = true;

			handler.postDelayed(new PushFragmentRunnable(from, to), 300);
		}



	}

	/**
	 * Hides the keyboard for the from fragment's window, then replaces the tab content with the to
	 * fragment.
	 */
	private static class PushFragmentRunnable implements Runnable
	{
		Fragment from;
		Fragment to;

		public PushFragmentRunnable(Fragment from, Fragment to)
		{
			this.from = from;
			this.to = to;
		}

		public void run()
		{


			FragmentTransaction ft;

			// These checks only log and do not stop the move.
			if (context == null)
			{
				Shared.trace("context is null!!!!!!!!");
			}


			if (context.get() == null)
			{
				Shared.trace("context.get is null!!!!!!!!");
			}

			if (from == null)
			{
				Shared.trace("from is null!!!!!!!!");
			}

			// A null view or window token makes this throw NullPointerException, which is
			// swallowed so the move still goes ahead.
			try
			{
				((InputMethodManager) context.get().getSystemService(
					Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
					from.getView().getWindowToken(), 0);
			}
			catch (java.lang.NullPointerException npe)
			{

			}


			// Replace the tab content with this fragment,
			// and add the transaction to the back stack so the user can navigate back
			ft = from.getFragmentManager().beginTransaction();
			// Four animations: enter and exit for this move, then enter and exit used when the
			// back stack pops it.
			ft.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out, R.anim.slide_left_in, R.anim.slide_right_out);
			ft.replace(android.R.id.tabcontent, to);
			// Recording the transaction lets pop_fragment and can_back return to the previous
			// fragment.
			ft.addToBackStack(null);

			// Commit the transaction
			ft.commit();

			// Clearing the flag reopens push_fragment and pop_fragment.
			is_moving = false;
		}


	}

	/**
	 * Hides the keyboard like the push runnable, then pops the top back-stack entry of the from
	 * fragment's manager.
	 */
	private static class PopFragmentRunnable implements Runnable
	{
		Fragment from;

		public PopFragmentRunnable(Fragment from)
		{
			this.from = from;
		}

		public void run()
		{

			try
			{
				((InputMethodManager) context.get().getSystemService(
					Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
					from.getView().getWindowToken(), 0);
			}
			catch (java.lang.NullPointerException npe)
			{

			}

			from.getFragmentManager().popBackStack();

			is_moving = false;
		}

	}



	/**
	 * True when from's fragment manager has at least one back-stack entry, meaning pop_fragment
	 * has something to undo.
	 */
	public static boolean can_back(Fragment from)
	{
		if (from.getFragmentManager().getBackStackEntryCount() == 0)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Uses the same 300 ms delay and the same is_moving gate as push_fragment.
	 */
	public static void pop_fragment(Fragment from)
	{

		if (!is_moving)
		{
			is_moving = true;
			handler.postDelayed(new PopFragmentRunnable(from), 300);
		}

	}


	/**
	 * Returns "" when item is null, lacks the key, or holds JSON null; getString turns non-string
	 * values into text, so 5 gives "5".
	 */
	public static String safe_get(JSONObject item, String name)
	{
		if (item == null || !item.has(name) || item.isNull(name))
		{
			return "";
		}

		String s = "";

		try
		{
			s = item.getString(name);
		}
		catch (JSONException e)
		{

		}

		return s;
	}

	/**
	 * The base name must be present and non-null; after that name_<language> is preferred, then
	 * name_en, then the name itself. For example, "title" under locale ja_JP reads "title_ja" if
	 * it exists, and a locale without a country gives the key "title_".
	 */
	public static String get_localized_item(JSONObject item, String name)
	{

		String localized_key = name + "_" + get_lang_code();

		if (item == null || !item.has(name) || item.isNull(name))
		{
			return "";
		}

		if (item.has(localized_key))
		{
			return safe_get(item, localized_key);
		}
		else if (item.has(name + "_en"))
		{
			return safe_get(item, name + "_en");
		}
		else
		{
			return safe_get(item, name);
		}

	}


	/**
	 * Missing, null or non-array values give an empty array.
	 */
	public static JSONObject[] safe_get_array(JSONObject item, String name)
	{
		JSONObject[] objects;

		if (item == null || !item.has(name) || item.isNull(name))
		{
			objects = new JSONObject[0];
		}
		else
		{
			JSONArray jr;
			try
			{
				jr = item.getJSONArray(name);
				objects = to_array(jr);
			}
			catch (JSONException e)
			{
				objects = new JSONObject[0];
			}
		}

		return objects;
	}

	/**
	 * Invalid JSON logs a stack trace and gives an empty object.
	 */
	public static JSONObject to_object(String data)
	{
		JSONObject object;
		try
		{
			object = new JSONObject(data);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			object = new JSONObject();
		}

		return object;
	}

	/**
	 * Parse failures log a stack trace and give an empty array.
	 */
	public static JSONObject[] to_array(String data)
	{
		JSONObject[] objects;



		try
		{
			JSONArray ar = new JSONArray(data);

			objects = to_array(ar);
		}
		catch (JSONException e)
		{
			e.printStackTrace();

			objects = new JSONObject[0];

		}

		return objects;
	}

	/**
	 * Copies each element as an object; if any element is not an object, the whole result is an
	 * empty array.
	 */
	public static JSONObject[] to_array(JSONArray jr)
	{
		JSONObject[] objects;
		try
		{
			ArrayList<JSONObject> ar = new ArrayList<JSONObject>(jr.length());

			int count = jr.length();
			for (int i = 0; i < count; i++)
			{
				ar.add(jr.getJSONObject(i));
			}
			objects = ar.toArray(new JSONObject[0]);
		}
		catch (JSONException e)
		{
			objects = new JSONObject[0];

		}

		return objects;
	}

	public static String to_string(JSONObject[] items)
	{
		JSONArray ar = new JSONArray(Arrays.asList(items));

		return ar.toString();
	}

	/**
	 * Adds one entry per item, using "" where the field is absent or null, so the output length
	 * equals items.length.
	 */
	public static String[] to_string_array(JSONObject[] items, String name)
	{

		ArrayList<String> ar = new ArrayList<String>(items.length);

		for (JSONObject o : items)
		{
			ar.add(safe_get(o, name));
		}

		return ar.toArray(new String[0]);
	}

	/**
	 * Returns the raw value, or null when item is null, the key is absent, or the value is JSON
	 * null.
	 */
	public static Object safe_get_any(JSONObject item, String name)
	{


		Object o;

		if (item == null || !item.has(name) || item.isNull(name))
		{
			o = null;
		}
		else
		{

			try
			{
				o = item.get(name);
			}
			catch (JSONException e)
			{
				o = null;
			}
		}

		return o;
	}

	/**
	 * An index outside the array also counts as null in isNull, so it yields a new empty object,
	 * as does a non-object element.
	 */
	public static JSONObject safe_get_object(JSONArray ar, int index)
	{
		JSONObject jsonObject;

		if (ar == null || ar.isNull(index))
		{
			jsonObject = new JSONObject();
		}
		else
		{
			try
			{
				jsonObject = ar.getJSONObject(index);
			}
			catch (JSONException e)
			{
				jsonObject = new JSONObject();
			}
		}

		return jsonObject;
	}

	/**
	 * Never returns null: a missing, null or non-object value gives a new empty object.
	 */
	public static JSONObject safe_get_object(JSONObject item, String name)
	{
		JSONObject jsonObject;

		if (item == null || !item.has(name) || item.isNull(name))
		{
			jsonObject = new JSONObject();
		}
		else
		{
			try
			{
				jsonObject = item.getJSONObject(name);
			}
			catch (JSONException e)
			{
				jsonObject = new JSONObject();
			}
		}

		return jsonObject;
	}



	/**
	 * Parses the value's text in base 10, so 12 and "12" give 12, while 12.5, "abc" or a missing
	 * field give 0.
	 */
	public static int safe_get_int(JSONObject item, String name)
	{
		if (item == null || !item.has(name) || item.isNull(name))
		{
			return 0;
		}

		try
		{
			Object o = item.get(name);
			return Integer.parseInt(o.toString(), 10);
		}
		catch (JSONException e)
		{
		}
		catch (NumberFormatException e)
		{
		}

		return 0;
	}

	/**
	 * getDouble also accepts numeric strings; anything else gives 0.
	 */
	public static double safe_get_double(JSONObject item, String name)
	{
		if (item == null || !item.has(name) || item.isNull(name))
		{
			return 0;
		}


		try
		{
			return item.getDouble(name);
		}
		catch (JSONException e)
		{
			return 0;
		}


	}


	/**
	 * A JSON boolean is returned as is; otherwise the text must parse as an integer, with 0
	 * meaning false and any other number true, so the string "true" gives false.
	 */
	public static boolean safe_get_bool(JSONObject item, String name)
	{
		if (item == null || !item.has(name) || item.isNull(name))
		{
			return false;
		}


		try
		{
			Object o = item.get(name);

			if (o instanceof Boolean)
			{
				return (Boolean) o;
			}

			if (Integer.parseInt(o.toString()) == 0)
			{
				return false;
			}
			else
			{
				return true;
			}
		}
		catch (JSONException e)
		{
		}
		catch (NumberFormatException e)
		{
		}

		return false;
	}


	public static void safe_put(JSONObject item, String name, String value)
	{
		try
		{
			item.put(name, value);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public static void safe_put(JSONObject item, String name, boolean value)
	{
		try
		{
			item.put(name, value);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public static void safe_put(JSONObject item, String name, int value)
	{
		try
		{
			item.put(name, value);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Widened to double before storing.
	 */
	public static void safe_put(JSONObject item, String name, float value)
	{
		double d = value;

		try
		{
			item.put(name, d);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Null values are skipped; every other value is stored as its toString text, so an Integer 3
	 * becomes "3".
	 */
	public static JSONObject to_obj(Map<String, Object> params)
	{

		JSONObject result = new JSONObject();

		for (String k : params.keySet())
		{

			if (params.get(k) == null)
			{
				continue;
			}


			safe_put(result, k, params.get(k).toString());
		}
		return result;
	}

	/**
	 * Joins key=value pairs with '&' in the map's iteration order and skips null values; only the
	 * value is encoded, so q="a b" gives "q=a%20b".
	 */
	public static String to_query(Map<String, Object> params)
	{

		StringBuilder buf = new StringBuilder(256);

		for (String k : params.keySet())
		{

			if (params.get(k) == null)
			{
				continue;
			}

			if (buf.length() != 0)
			{
				buf.append('&');
			}

			buf.append(k);
			buf.append('=');
			buf.append(Uri.encode(params.get(k).toString()));
		}


		return buf.toString();
	}

	/**
	 * "en_US" gives "US"; a locale with no underscore gives "".
	 */
	public static String get_country_code()
	{
		String locale = Locale.getDefault().toString();

		if (-1 != locale.indexOf('_'))
		{
			return locale.split("_")[1];
		}

		return "";
	}

	/**
	 * Unlike load_asset_str, a locale with no underscore yields "" rather than the whole locale.
	 */
	public static String get_lang_code()
	{
		String locale = Locale.getDefault().toString();

		if (-1 != locale.indexOf('_'))
		{
			return locale.split("_")[0];
		}

		return "";
	}

	/**
	 * Detaches each background drawable's callback throughout the view tree, then empties each
	 * ViewGroup; AdapterView is skipped because its removeAllViews throws
	 * UnsupportedOperationException.
	 */
	public static void unbind_drawables(View view)
	{
		if (view.getBackground() != null)
		{
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup && !(view instanceof AdapterView))
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				unbind_drawables(((ViewGroup) view).getChildAt(i));
			}
			try
			{
				((ViewGroup) view).removeAllViews();
			}
			catch (java.lang.NullPointerException e)
			{

			}
		}
	}

	/**
	 * Hold the callback target and method name of the last confirm dialog; a newer dialog replaces
	 * them, and the weak target may be gone by the time OK is pressed.
	 */
	private static WeakReference<Object> show_conform_target;

	private static WeakReference<String> show_conform_action;

	private static WeakReference<String> show_list_selector_action;
	private static WeakReference<Object> show_list_selector_target;

	/**
	 * Always shows a cancel button.
	 */
	public static void show_conform(String title, String message, final Object target,
		final String ok_action)
	{
		show_conform(title, message, target, ok_action, true);
	}

	/**
	 * Title and message are localized through __, and the title is omitted when null; on OK, the
	 * method named ok_action is invoked on the target with no arguments through
	 * AQUtility.invokeHandler.
	 */
	public static void show_conform(String title, String message, final Object target,
		final String ok_action, final boolean is_show_cancel)
	{

		show_conform_target = new WeakReference<Object>(target);
		show_conform_action = new WeakReference<String>(ok_action);

		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
			activity.get());
		// タイトルを設定
		if (title != null)
		{
			builder.setTitle(Shared.__(title));
		}
		// メッセージを設定
		builder.setMessage(Shared.__(message));
		// OK/Cancelボタンを設定
		builder.setPositiveButton(Shared.__("OK"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				Class<?>[] SIG = new Class<?>[0];
				Class<?>[] DEFAULT_SIG = new Class<?>[0];
				AQUtility.invokeHandler(show_conform_target.get(), show_conform_action.get(), true,
					true, SIG, DEFAULT_SIG, new Object[]{});

			}
		});
		// The cancel button only closes the dialog.
		if (is_show_cancel)
		{
			builder.setNegativeButton(Shared.__("キャンセル"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{

					}
				});
		}
		// アラートを表示
		builder.create().show();
	}


	/**
	 * Tapping an item calls the method named action on the target with the item's index; the
	 * signatures list int first and Integer as the alternative.
	 */
	public static void show_list_selector(String[] items, final Object target, final String action)
	{

		show_list_selector_target = new WeakReference<Object>(target);
		show_list_selector_action = new WeakReference<String>(action);


		Dialog dialog = new AlertDialog.Builder(activity.get()).
			setPositiveButton(Shared.__("キャンセル"), null).
			setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int pos)
				{
					Class<?>[] SIG = new Class<?>[]{int.class};
					Class<?>[] DEFAULT_SIG = new Class<?>[]{Integer.class};
					AQUtility.invokeHandler(show_list_selector_target.get(),
						show_list_selector_action.get(), true, true, SIG, DEFAULT_SIG,
						new Object[]{pos});
				}
			}).
			create();

		dialog.show();
	}



	/**
	 * Shows one message at a time: while one is open, further calls are dropped.
	 */
	public static void show_message(String message)
	{
		if (!is_message_show)
		{
			is_message_show = true;

			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
				activity.get());
			// メッセージを設定
			builder.setMessage(__(message));
			// OKボタンを設定
			builder.setPositiveButton(__("OK"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					// OKボタンが押された場合の処理
					is_message_show = false;

				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog)
				{
					is_message_show = false;
				}
			});
			// アラートを表示
			builder.create().show();
		}
	}

	/**
	 * Kept so the clicked index can be mapped back to its JSON object; cleared on cancel.
	 */
	private static JSONObject[] show_list_selector_items;

	/**
	 * Labels come from get_localized_item on key, so label i matches show_list_selector_items[i];
	 * a tap passes that object to the method named action on the target.
	 */
	public static void show_list_selector(JSONObject[] items, String key, final Object target,
		final String action)
	{

		show_list_selector_target = new WeakReference<Object>(target);
		show_list_selector_action = new WeakReference<String>(action);
		show_list_selector_items = items;

		ArrayList<String> ar = new ArrayList<String>(items.length);

		for (JSONObject item : items)
		{
			ar.add(Shared.get_localized_item(item, key));
		}

		Dialog dialog = new AlertDialog.Builder(activity.get()).
			setPositiveButton("Cancel", null).
			setItems(ar.toArray(new String[0]), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int pos)
				{
					Class<?>[] SIG = new Class<?>[]{JSONObject.class};
					Class<?>[] DEFAULT_SIG = new Class<?>[]{Object.class};
					AQUtility.invokeHandler(show_list_selector_target.get(),
						show_list_selector_action.get(), true, true, SIG, DEFAULT_SIG,
						new Object[]{show_list_selector_items[pos]});
				}
			}).
			setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog)
				{
					show_list_selector_items = null;
				}
			}).
			create();

		dialog.show();
	}


	/**
	 * With external storage mounted, the directory is Android/data/<package>/files/<subdir> on
	 * that storage; otherwise it is the app's internal files directory or a subdir of it. The
	 * directory is created if needed and gets a .nomedia file so media scanners skip it.
	 */
	public static File get_external_data_dir(String subdir)
	{
		File dir;


		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			dir = new File(Environment.getExternalStorageDirectory(), "/Android/data/" +
				context.get().getPackageName() + "/files/" + subdir);
		}
		else if (subdir.isEmpty())
		{
			dir = context.get().getFilesDir();
		}
		else
		{
			dir = new File(context.get().getFilesDir(), subdir);
		}



		if (!dir.exists())
		{
			dir.mkdirs();
		}

		File nomedia = new File(dir, ".nomedia");

		if (!nomedia.exists())
		{
			try
			{
				nomedia.createNewFile();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

		}


		return dir;
	}

	public static File get_external_data_dir()
	{
		return get_external_data_dir("");
	}

	/**
	 * Returns the "tmp" subdirectory under the same root.
	 */
	public static File get_tmp_data_dir()
	{
		return get_external_data_dir("tmp");
	}


	/**
	 * Returns the largest power of two that keeps org divided by it at or above max, halving while
	 * half is still at least max. For max 620 and org 2500, 1250 and 625 pass but 312 does not,
	 * giving 4; zero or negative sizes give 1.
	 */
	private static int calc_sample_size(int max, int org)
	{

		if ((org / 2) >= max && org > 0 && max > 0)
		{
			return 2 * calc_sample_size(max, org / 2);
		}

		return 1;

	}


	/**
	 * Writes JPEG at quality 100 and replaces any existing file.
	 */
	public static void save_bitmap(Bitmap bmp, File file)
	{
		try
		{
			FileOutputStream out = new FileOutputStream(file, false);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Limits each side to about 620 pixels: the first decode reads only the bounds, then the
	 * sample size from calc_sample_size is applied, so 4000x3000 gives factors 4 and 4 and about
	 * 1000x750; the result is then rotated by its EXIF orientation.
	 */
	public static Bitmap load_bitmap(File file)
	{
		int max_width = 620, max_height = 620;


		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(file.toString(), opts);

		opts.inJustDecodeBounds = false;
		opts.inDither = false;
		opts.inScaled = false;
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

		int s1 = Math.min(max_width, opts.outWidth);
		int ss1 = calc_sample_size(s1, opts.outWidth);

		int s2 = Math.min(max_height, opts.outHeight);
		int ss2 = calc_sample_size(s2, opts.outHeight);

		// The larger factor is used, so the side that needs more reduction decides.
		int ss = Math.max(ss1, ss2);

		opts.inSampleSize = ss;

		Bitmap dist = BitmapFactory.decodeFile(file.toString(), opts);

		ExifInterface exif = null;
		try
		{
			exif = new ExifInterface(file.toString());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}



		// Without readable EXIF data the image is treated as upright.
		int orientation = exif == null ? ExifInterface.ORIENTATION_NORMAL : exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
			ExifInterface.ORIENTATION_NORMAL);
		int rotate = 0;

		// Orientation values other than the three rotations leave the bitmap as decoded.
		switch (orientation)
		{
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
		}


		if (rotate != 0)
		{

			// 回転させたい角度から回転用Matrixを作成
			Matrix matrix = new Matrix();
			matrix.postRotate(rotate);



			// 回転用Matrixを元にRotateBitmapを生成
			dist = Bitmap.createBitmap(dist, 0, 0, dist.getWidth(), dist.getHeight(), matrix, true);


		}



		return dist;

	}



	public static String trim(String s)
	{
		int len = s.length();
		int st = 0;
		char[] val = s.toCharArray();

		while ((st < len) && (val[st] <= ' ' || val[st] == '　'))
		{
			st++;
		}
		while ((st < len) && (val[len - 1] <= ' ' || val[len - 1] == '　'))
		{
			len--;
		}

		return ((st > 0) || (len < s.length())) ? s.substring(st, len).trim() : s.trim();
	}

	/**
	 * Returns the first installed application whose lowercased package name starts with
	 * package_prefix, or null; the prefix itself is not lowercased, so a prefix with uppercase
	 * letters matches nothing.
	 */
	public static ApplicationInfo find_app(Context ctxt, String package_prefix)
	{



		Intent mainIntent = new Intent();

		PackageManager pManager = ctxt.getPackageManager();

		List<ApplicationInfo> matches = pManager.getInstalledApplications(0);
		for (ApplicationInfo info : matches)
		{



			if (info.packageName.toLowerCase().startsWith(package_prefix))
			{
				return info;

			}

		}


		return null;


	}
}
