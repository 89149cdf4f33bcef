/*
 * Shows one user's profile, passed in as a JSON string under the "item" argument, and lets the
 * viewer start a chat with, report or block that user. The user counts as the viewer's own when
 * its "id" equals the "id" under "user" in the cached "myprofile" object, and that check decides
 * which buttons show, the title bar and whether a server check is needed. onResume either renders
 * at once or first posts to v3/profile, whose result either pushes a points screen or renders.
 * Handlers are passed by name as strings (clicked, Net.post, show_conform, show_list_selector), so
 * renaming a public callback silently breaks its hookup.
 */
package com.quarodex.mytreat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.ixvetec.common.Data;
import org.ixvetec.common.Net;
import org.ixvetec.common.Shared;

public class ProfileFragment extends SherlockFragment {
    /**
     * Bound to the inflated root in onCreateView; every later view update goes through it, so
     * setViewData only works after onCreateView has run.
     */
    AQuery aq = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	View root = inflater.inflate(R.layout.activity_profile, container, false);
        aq = new AQuery(root);
    	aq.id(R.id.btn_ok).clicked(this, "onOk");
    	aq.id(R.id.btn_etc).clicked(this, "onEtc");
    	
		JSONObject my_profile = Data.getInstance().loadJSONObject("myprofile");
		my_profile = Shared.safe_get_object(my_profile, "user");
		String my_id = Shared.safe_get(my_profile, "id");
    	// Chat and menu buttons are hidden when the shown user is the viewer, since chatting with,
    	// reporting or blocking oneself is not offered.
    	if (Shared.safe_get(getUser(), "id").equals(my_id)){
    		aq.id(R.id.btn_ok).gone();
    		aq.id(R.id.btn_etc).gone();
    	} else {
    		aq.id(R.id.btn_ok).visible();
    		aq.id(R.id.btn_etc).visible();
    	}
    	
    	// Placeholders; setViewData only overwrites fields that have data, so "?" stays wherever
    	// the profile lacks a value.
    	aq.id(R.id.txt_introduction).text("");
    	aq.id(R.id.txt_name).text("");
    	aq.id(R.id.txt_age).text("?");
    	aq.id(R.id.txt_blood_type).text("?");
    	aq.id(R.id.txt_job).text("?");
    	aq.id(R.id.txt_income).text("?");
    	aq.id(R.id.txt_people).text("?");
    	
    	return root;
    }
    /**
     * Re-parses the "item" argument on every call, so callers each get a fresh object; malformed
     * JSON prints a stack trace and yields null.
     */
    private JSONObject getUser() {
    	Bundle bundle = getArguments();
    	JSONObject item = null;
    	try {
			item = new JSONObject(bundle.getString("item"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return item;
    }
	/**
	 * Also wired as the title-bar button handler in onResume, so it runs from either the button or
	 * the header.
	 */
	public void onOk(View button) {

		ChatFragment f = new ChatFragment();
		Bundle b = new Bundle();
		b.putString("user_id", Shared.safe_get(getUser(), "id"));
		b.putString("user_name", Shared.safe_get(getUser(), "nickName"));

		f.setArguments(b);
		Shared.push_fragment(ProfileFragment.this, f);
	}
	@Override
	public void onResume() {
		super.onResume();
		
		JSONObject user = Data.getInstance().loadJSONObject("myprofile");
		user = Shared.safe_get_object(user, "user");
		
		if (Shared.safe_get(getUser(), "id").equals(Shared.safe_get(user, "id"))){
			Define.send_event("プロフィール閲覧(自分の)");
			((MainActivity)getActivity()).setTitleBar(this, "myprofile", 0, null, 0, null);
		} else {
			Define.send_event("プロフィール閲覧");
			((MainActivity)getActivity()).setTitleBar(this, Shared.safe_get(getUser(), "nickName") + "さん", 0, null, R.drawable.header_btn_talk_set, "onOk");
		}
		
		// Renders straight from the argument when already unlocked, when viewing oneself, or when
		// the viewer's gender is anything but "male"; only the remaining case asks v3/profile
		// first.
		if (is_profile_loaded || Shared.safe_get(getUser(), "id").equals(Shared.safe_get(user, "id"))
				|| !"male".equals(Shared.safe_get(user, "gender"))){
			setViewData(getUser());
		} else {
		    HashMap<String, Object> params = new HashMap<String, Object>();
		    params.put("userId", Shared.safe_get(getUser(), "id"));
			Net.post(getActivity(), Define.URLPREFIX+"v3/profile", params, this, "profileResult", false);
		}
	}	
	/**
	 * Set only after a successful v3/profile result, so later onResume calls skip the request; a
	 * recreated fragment starts false again and asks again.
	 */
	boolean is_profile_loaded = false;
    public void profileResult(String url, Object result, AjaxStatus status){
    	JSONObject json = (JSONObject)result;
    	// A null result, as for a failed request, leaves the placeholders in place.
    	if (json != null) {
    		String openURL = Shared.safe_get(json, "openURL");
    		// An openURL ending in "/credits" means the view was refused for lack of points; the
    		// reason is saved under "last_credits_limit" and PointFragment opens instead of the
    		// profile.
    		if (openURL.endsWith("/credits")) {
    			Data.getInstance().save("last_credits_limit", "プロフィール閲覧");
    			Define.send_event("ポイント足りなかった:プロフィール閲覧");
    			Fragment f = new PointFragment();
    			Shared.push_fragment(ProfileFragment.this, f);
    		} else {
    			is_profile_loaded = true;
    			setViewData(getUser());
    		}
    	}
    }
    /**
     * Always fills the view from the argument JSON passed in; the v3/profile response only gates
     * whether this runs.
     */
    private void setViewData(JSONObject item){
    	
		// The loading image is set first so an empty photo URL still leaves a defined image
		// instead of a previous one.
		aq.id(R.id.iv_photo).image(R.drawable.loading_large);
		String img_url = Shared.safe_get(item, "photoLargeUrl");
		if (Shared.is_not_empty(img_url)) {
			aq.id(R.id.iv_photo).image(img_url, false, true);
		}
		JSONObject common_data = Data.getInstance().loadJSONObject("startup");
		
		if (Shared.is_not_empty(Shared.safe_get(item, "numberOfPeople"))
				&& Shared.safe_get_int(item, "numberOfPeople") != 0) {
			aq.id(R.id.txt_people).text(String.format(Shared.__("%d人"), Shared.safe_get_int(item, "numberOfPeople")));
		}
		if (Shared.is_not_empty(Shared.safe_get(item, "occupation"))) {
			String v = Shared.safe_get(item, "occupation");
			// Occupation codes are mapped to display titles through the cached "startup" lists;
			// the first matching "value" wins and no match keeps "?".
			for (JSONObject o : Shared.safe_get_array(Shared.safe_get_object(common_data, "occupations"), "items")) {
				if (Shared.safe_get(o, "value").equals(v)) {
					aq.id(R.id.txt_job).text(Shared.safe_get(o, "title"));
					break;
				}
			}
		}
		if (Shared.is_not_empty(Shared.safe_get(item, "income"))) {
			String v = Shared.safe_get(item, "income");
			for (JSONObject o : Shared.safe_get_array(Shared.safe_get_object(common_data, "incomes"), "items")) {
				if (Shared.safe_get(o, "value").equals(v)) {
					aq.id(R.id.txt_income).text(Shared.safe_get(o, "title"));
					break;
				}
			}
		}
		if (Shared.is_not_empty(Shared.safe_get(item, "bloodType"))) {
			aq.id(R.id.txt_blood_type).text(String.format(Shared.__("%s型"), Shared.safe_get(item, "bloodType")));
		}
		JSONObject user = Data.getInstance().loadJSONObject("myprofile");
		user = Shared.safe_get_object(user, "user");
		aq.id(R.id.txt_name).text(Shared.safe_get(item, "nickName"));
		// Only for the viewer's own profile, a nickname equal to this exact literal is cleared
		// instead of shown.
		if (Shared.safe_get(getUser(), "id").equals(Shared.safe_get(user, "id"))
				&& Shared.safe_get(item, "nickName").equals("（女性ユーザ）")){
			aq.id(R.id.txt_name).text("");
		}
		
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		Date birth_day_d = null;
		try {
			String birth_day = Shared.safe_get(item, "birthdate");
			// "0000-00-00" is treated as no birthdate, like a parse failure, and both end in "?".
			if (!"0000-00-00".equals(birth_day)) {
				birth_day_d = format.parse(birth_day);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if (birth_day_d == null) {
			aq.id(R.id.txt_age).text("?");
		} else {
			// compare month and day only to know whether this year's birthday has passed
			Calendar calendar_a = Calendar.getInstance();
			calendar_a.setTime(birth_day_d);
			Calendar calendar_b = Calendar.getInstance();
			calendar_b.setTime(new Date());
			// Year difference, then minus one if this year's birthday is still ahead: a year gap
			// of 24 with the birth month after the current month gives 23.
			int diff = calendar_b.get(Calendar.YEAR) - calendar_a.get(Calendar.YEAR);
			calendar_a.clear(Calendar.YEAR);
			calendar_b.clear(Calendar.YEAR);
			if (calendar_a.after(calendar_b)) {
				diff--;
			}
			// Ages below 18 are shown as 18.
			if (diff<18) diff = 18;
			aq.id(R.id.txt_age).text(String.format(Shared.__("%d歳"), diff));
		}
    }
    /**
     * The option order is the index onEtcResult receives: 0 report, 1 block.
     */
    public void onEtc(View button){
		Shared.show_list_selector(
				new String[] {
						Shared.__("このユーザを通報する"),
						Shared.__("このユーザをブロックする")
		}, ProfileFragment.this, "onEtcResult");
    }
	/**
	 * Each choice shows a confirmation first; the request is sent only from its named handler, and
	 * any other index does nothing.
	 */
	public void onEtcResult(int which) {
		switch (which) {
		case 0:
			Shared.show_conform(Shared.__("このユーザを通報する"), 
					Shared.__("卑猥な写真の掲載等、ルール違反者のみ通報して下さい。ルール違反をしていないユーザーを何度も通報された場合はアカウント停止等、然るべき処置を行います。"), 
					this, "doReport");
			break;
		case 1:
			Shared.show_conform(Shared.__("このユーザをブロックする"), 
					Shared.__("ブロックしたユーザから今後新規にチャットが来る事はありません。\nまた、お互いに近くの人一覧に表示されなくなります。\nブロックした人数が近くの人一覧から引かれるため、ブロックする事で近くの人 一覧の表示件数は多くなりません。\n一度ブロックすると後から取り消す事は出来ません。"), 
					this, "doBlock");
			break;
		default:
			break;
		}
	}
	public void doReport() {
		JSONObject item = this.getUser();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("userId", Shared.safe_get(item, "id"));
		Net.post(getActivity(), Define.URLPREFIX + "v3/report", params, this, "reportResult", false);
	}
	public void doBlock() {
		JSONObject item = this.getUser();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("userId", Shared.safe_get(item, "id"));
		Net.post(getActivity(), Define.URLPREFIX + "v3/block", params, this, "blockResult", false);
	}
    public void reportResult(String url, Object result, AjaxStatus status){
    	JSONObject json = (JSONObject)result;
    	String prompt = Shared.safe_get(json, "prompt");
    	// The confirmation only appears when the request succeeded and the server sent no prompt
    	// of its own.
    	if (json != null && Shared.is_empty(prompt)) {
			Shared.show_message(Shared.__("通報しました"));
    	}
    }
    /**
     * Same rule as reportResult: a message only when the request returned JSON without a server
     * prompt.
     */
    public void blockResult(String url, Object result, AjaxStatus status){
    	JSONObject json = (JSONObject)result;
    	String prompt = Shared.safe_get(json, "prompt");
    	if (json != null && Shared.is_empty(prompt)) {
			Shared.show_message(Shared.__("ブロックしました"));
    	}
    }
}
