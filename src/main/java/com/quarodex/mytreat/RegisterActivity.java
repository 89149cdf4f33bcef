/*
 * Runs first-time registration: the user picks a gender, may enter an invitation code and can open
 * the terms through a link, then onOk posts v3/register. Success is chained through callbacks:
 * registerResult, optionally a prompt, doAfterRegister saving "register" and posting v3/myprofile,
 * then myprofileResult, optionally a prompt, and doAfterMyProfile saving "myprofile" and opening
 * MainActivity. Because a prompt confirmation calls the next step later by name with no arguments,
 * each response is kept in a field until that step reads it. Every failure path re-enables the OK
 * button so the user can retry.
 */
package com.quarodex.mytreat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.HashMap;

import org.json.JSONObject;
import org.ixvetec.common.BrowserActivity;
import org.ixvetec.common.ClickSpan;
import org.ixvetec.common.Data;
import org.ixvetec.common.Net;
import org.ixvetec.common.Shared;

public final class RegisterActivity extends Activity {
	private AQuery aq;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Analytics get a context only when enabled; onStart and onStop report the activity under
		// the same flag.
		if (Define.ENABLE_GA) EasyTracker.getInstance().setContext(this);
		
		// A static flag, so this value also holds for requests made later from other screens.
		Net.isAutoPrompt = false;
		setContentView(R.layout.activity_register);
		Shared.init_env(this, Define.APP_ID, Define.BUNDLE_ID);

		aq = new AQuery(this);
		if (!Define.ENABLE_INVITE) {
			aq.id(R.id.txt_invite).gone();
			aq.id(R.id.txt_invite_info).gone();
			aq.id(R.id.txt_invite_label).gone();
		}
		aq.id(R.id.txt_title).text(R.string.app_name);
		aq.id(R.id.btn_ok).text(String.format(Shared.__("%sで遊ぶ"), getString(R.string.app_name)))
				.clicked(this, "onOk");

		RadioGroup gender = (RadioGroup) findViewById(R.id.rg_gender);
		// Enables OK once either gender is checked; nothing here disables it again.
		gender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.rb_male || checkedId == R.id.rb_female) {
					aq.id(R.id.btn_ok).enabled(true);
				}
			}
		});

		TextView tv = (TextView) findViewById(R.id.txt_eura);
		tv.setText(Shared.__("利用規約に同意の上、下のボタンを押し登録してください"));
		clickify(tv, Shared.__("利用規約"), new ClickSpan.OnClickListener() {
			@Override
			public void onClick() {
				Intent i = new Intent().setClass(RegisterActivity.this, BrowserActivity.class);
				i.putExtra("url", Define.EURAURL);
				RegisterActivity.this.startActivity(i);
			}
		});
	}
	@Override
	public void onStop() {
		super.onStop();
		if (Define.ENABLE_GA ) {
			EasyTracker.getInstance().activityStop(this);
		}
	}
	@Override
	public void onStart() {
		super.onStart();
		if (Define.ENABLE_GA ) {
			EasyTracker.getInstance().activityStart(this);
		}
	}
	/**
	 * Makes the first occurrence of clickableText in the view's current text clickable; if it is
	 * absent the view is left unchanged.
	 */
	public static void clickify(TextView view, final String clickableText,
			final ClickSpan.OnClickListener listener) {
		CharSequence text = view.getText();
		String string = text.toString();
		ClickSpan span = new ClickSpan(listener);
		int start = string.indexOf(clickableText);
		int end = start + clickableText.length();

		if (start == -1) return;

		// Text that is already Spannable gets the span in place; otherwise a SpannableString copy
		// is built and set back on the view.
		if (text instanceof Spannable) {
			((Spannable) text).setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			SpannableString s = SpannableString.valueOf(text);
			s.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			view.setText(s);
		}

		MovementMethod m = view.getMovementMethod();
		// Without LinkMovementMethod, touches never reach the ClickSpan.
		if ((m == null) || !(m instanceof LinkMovementMethod)) {
			view.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	public void onOk(View button) {

		// Disabled while the request runs so repeated taps don't register twice; the callbacks
		// re-enable it on failure.
		aq.id(R.id.btn_ok).enabled(false);

		HashMap<String, Object> params = new HashMap<String, Object>();
		int checkedId = ((RadioGroup) findViewById(R.id.rg_gender)).getCheckedRadioButtonId();
		// Any id other than rb_male maps to "female".
		String genderValue = checkedId == R.id.rb_male ? "male" : "female";
		params.put("gender", genderValue);

		params.put("invitationCode", aq.id(R.id.txt_invite).getText());
		params.put("more", "1");

		if (!Define.ENABLE_INVITE) {
			params.put("invitationCode", aq.id(R.id.txt_invite).getText().toString());
		}

		Net.post(this, Define.URLPREFIX + "v3/register", params, this, "registerResult", true);
	}

	JSONObject registerResult; // save until prompt modal.
	/**
	 * Three outcomes: null means the request failed; JSON without openURL means registration was
	 * refused and any server prompt is shown with no follow-up; JSON with openURL is success and
	 * continues.
	 */
	public void registerResult(String url, Object result, AjaxStatus status) {
		JSONObject json = (JSONObject) result;
		if (json == null) {
			aq.id(R.id.btn_ok).enabled(true);
			return; // stop invoke doAfterRegister.
		} else {
			String openURL = Shared.safe_get(json, "openURL");
			if (Shared.is_empty(openURL)) {
				aq.id(R.id.btn_ok).enabled(true);
				String prompt = Shared.safe_get(json, "prompt");
				if (Shared.is_not_empty(prompt)) {
					Shared.show_conform(null, prompt, null, null, false);
				}

				return; // stop invoke doAfterRegister.
			} else {
				registerResult = json;
			}
		}
		// On success a server prompt must be confirmed before doAfterRegister runs; without one it
		// runs at once.
		String prompt = Shared.safe_get(json, "prompt");
		if (Shared.is_not_empty(prompt)) {
			Shared.show_conform(null, prompt, this, "doAfterRegister", false);
		} else {
			doAfterRegister();
		}
	}

	/**
	 * Reads the saved field because a confirmation calls it without arguments.
	 */
	public void doAfterRegister() {
		JSONObject json = registerResult;
		Data.getInstance().saveJSONObject("register", json);
		Net.post(this, Define.URLPREFIX + "v3/myprofile", null, this, "myprofileResult", true);
	}

	JSONObject myprofileResult; // save until prompt modal.
	/**
	 * A null result re-enables OK and stops; otherwise the same prompt-then-continue rule as
	 * registerResult applies.
	 */
	public void myprofileResult(String url, Object result, AjaxStatus status) {
		JSONObject json = (JSONObject) result;
		if (json == null) {
			aq.id(R.id.btn_ok).enabled(true);
			return;
		} else {
			myprofileResult = json;
		}
		String prompt = Shared.safe_get(json, "prompt");
		if (Shared.is_not_empty(prompt)) {
			Shared.show_conform(null, prompt, this, "doAfterMyProfile", false);
		} else {
			doAfterMyProfile();
		}
	}

	public void doAfterMyProfile() {
		
		// Only reached once both register and myprofile have succeeded.
		Define.send_event("登録完了");

		JSONObject json = myprofileResult;
		Data.getInstance().saveJSONObject("myprofile", json);
		startActivity(new Intent().setClass(this, MainActivity.class));
		// Finishing removes registration from the back stack, so back from MainActivity does not
		// return here.
		finish();
	}
}
