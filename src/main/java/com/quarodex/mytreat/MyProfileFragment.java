/*
 * Builds an editable profile screen from the cached "myprofile" JSON, and fills its blood type,
 * occupation and income choices from the cached "startup" lists. Each field shows a readable label
 * as its text and keeps the raw value to submit in its view tag; onSave reads those tags back.
 * Saving posts the form with the photo file to v3/myprofile. A non-null reply triggers a second
 * post with no parameters, and that reply replaces the cached "myprofile" data. AQuery wires the
 * click handlers and callbacks by method-name strings, so renaming any of these public methods
 * silently disconnects it.
 */
package com.quarodex.mytreat;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;
import org.ixvetec.common.Data;
import org.ixvetec.common.Net;
import org.ixvetec.common.Shared;

public class MyProfileFragment extends SherlockFragment {
	/**
	 * Photo to upload with the profile; onSave refuses to post while this is null. It is set when
	 * a previously saved photo path still exists on disk, or after the picker returns.
	 */
	File file = null;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // コンテンツ画面を構築
    	JSONObject user = Shared.safe_get_object(Data.getInstance().loadJSONObject("myprofile"), "user");

    	View root = inflater.inflate(R.layout.activity_myprofile, container, false);
    	AQuery aq = new AQuery(root);
        aq.id(R.id.btn_ok).clicked(this, "onSave");
        aq.id(R.id.pane_photo).clicked(this, "onPhoto");
        aq.id(R.id.pane_birthday).clicked(this, "onBirthDay");
        aq.id(R.id.pane_number_of_people).clicked(this, "onNumberOfPeople");
        aq.id(R.id.pane_blood_type).clicked(this, "onBloodType");
        aq.id(R.id.pane_occupation).clicked(this, "onOccupation");
        aq.id(R.id.pane_income).clicked(this, "onIncome");

        // The same nicknameMode flag is read again in onSave, so the visible name pane and the
        // submitted name fields always match.
        if (Shared.safe_get_bool(Data.getInstance().loadJSONObject("myprofile"), "nicknameMode")) {
            aq.id(R.id.pane_name).gone();
            aq.id(R.id.txt_nickname).text(Shared.safe_get(user, "nickName"));
        } else {
            aq.id(R.id.pane_nickname).gone();
            aq.id(R.id.txt_lastname).text(Shared.safe_get(user, "lastname"));
            aq.id(R.id.txt_firstname).text(Shared.safe_get(user, "firstname"));
        }
        
        aq.id(R.id.pane_introduction).gone();

        // The text gets a formatted label while the tag keeps the bare value for onSave; when the
        // value is empty, neither is touched.
        if (Shared.is_not_empty(Shared.safe_get(user, "bloodType"))) {
        	aq.id(R.id.txt_blood_type).text(String.format(Shared.__("%s型"), Shared.safe_get(user, "bloodType")));
        	aq.id(R.id.txt_blood_type).tag(Shared.safe_get(user, "bloodType"));
        }
        
        // Zero is treated as unset. For example, 3 shows the localized "%d人" label filled with 3,
        // and the tag holds the integer 3.
        if (Shared.is_not_empty(Shared.safe_get(user, "numberOfPeople")) && Shared.safe_get_int(user, "numberOfPeople") != 0) {
        	aq.id(R.id.txt_number_of_people).text(String.format(Shared.__("%d人"), Shared.safe_get_int(user, "numberOfPeople")));
        	aq.id(R.id.txt_number_of_people).tag(Shared.safe_get_int(user, "numberOfPeople"));
        }

        String value;
        if (Shared.is_not_empty(Shared.safe_get(user, "income"))) {
        	value = Shared.safe_get(user, "income");
        	// Looks up the stored code among the startup items' "value" fields to show the
        	// matching "title". If no item matches, the field's text and tag stay as they were.
        	for (JSONObject o : Shared.safe_get_array(Shared.safe_get_object(Data.getInstance().loadJSONObject("startup"), "incomes"), "items")) {
        		if (Shared.safe_get(o, "value").equals(value)) {
		        	aq.id(R.id.txt_income).text(Shared.safe_get(o, "title"));
		        	aq.id(R.id.txt_income).tag(value);
		        	break;
        		}
        	}
        }

        if (Shared.is_not_empty(Shared.safe_get(user, "occupation"))) {
        	value = Shared.safe_get(user, "occupation");
        	for (JSONObject o : Shared.safe_get_array(Shared.safe_get_object(Data.getInstance().loadJSONObject("startup"), "occupations"), "items")) {
        		if (Shared.safe_get(o, "value").equals(value)) {
		        	aq.id(R.id.txt_occupation).text(Shared.safe_get(o, "title"));
		        	aq.id(R.id.txt_occupation).tag(value);
		        	break;
        		}
        	}
        }
        
        String birthdate = Shared.safe_get(user, "birthdate");
        // "0000-00-00" is treated as no birth date, so the field stays blank.
        if (Shared.is_not_empty(birthdate) && !"0000-00-00".equals(birthdate)) {
        	aq.id(R.id.txt_birthday).text(Shared.safe_get(user, "birthdate"));
        }
        
        // 顔写真の保存先
        String my_photo_path = Data.getInstance().loadString("my_photo_path");
        if (Shared.is_not_empty(my_photo_path)) {
            File photoFile = new File(my_photo_path);
            if (photoFile.exists()) {
            	final DisplayMetrics metrics = new DisplayMetrics();
            	getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        		// The image is requested at the photo view's current width.
        		aq.id(R.id.iv_photo).image(photoFile, false, aq.id(R.id.iv_photo).getView().getWidth(), null);
        		file = photoFile;
            }
        }

        ((MainActivity) getActivity()).initImagePicker(this, "onPickImage");
        
        return root;
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
        ((MainActivity) getActivity()).setTitleBar(this, "profile", 0, null, 0, null);
    }

	/**
	 * The picked file is delivered to onPickImage, registered by name with MainActivity.
	 */
	public void onPhoto(View view) {
        ((MainActivity) getActivity()).showImagePicker(this, "onPickImage");
	}
	
	/**
	 * Saving the absolute path lets onCreateView restore this photo the next time the screen is
	 * built.
	 */
	public void onPickImage(File f) {
		file = f;
		Data.getInstance().save("my_photo_path", file.getAbsolutePath());
    	final DisplayMetrics metrics = new DisplayMetrics();
    	getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        AQuery aq = new AQuery(getView());
        aq.id(R.id.iv_photo).image(file, false, aq.id(R.id.iv_photo).getView().getWidth(), null);
	}
    
    public void onNumberOfPeople(View view) { 
        ArrayList<String> ar = new ArrayList<String>();
	    // Offers choices 1 to 9; list index i therefore stands for i+1 people.
	    for (int i = 1; i <= 9; i++) {
	    	ar.add(String.format(Shared.__("%d人"), i));
	    }
	    Shared.show_list_selector(ar.toArray(new String[0]), this, "onNumberOfPeopleResult");
	}

    public void onNumberOfPeopleResult(int index) {
        AQuery aq = new AQuery(getView());
    	// Index 2 becomes the label for 3 and the tag 3, matching what onCreateView sets for a
    	// stored value of 3.
    	aq.id(R.id.txt_number_of_people).text(String.format(Shared.__("%d人"), index+1));
    	aq.id(R.id.txt_number_of_people).tag(index+1);
	}
    
	public void onBloodType(View view) {
	    // Titles come from the startup bloodTypes items in their stored order. onBloodTypeResult
	    // re-reads the same array and uses the chosen index into it, so both reads must see the
	    // same list.
	    Shared.show_list_selector(Shared.to_string_array(Shared.safe_get_array(Shared.safe_get_object(Data.getInstance().loadJSONObject("startup"), "bloodTypes"), "items"), "title"), this, "onBloodTypeResult");
	}

	public void onBloodTypeResult(int index) {
	    JSONObject[] ar = Shared.safe_get_array(Shared.safe_get_object(Data.getInstance().loadJSONObject("startup"), "bloodTypes"), "items");
        AQuery aq = new AQuery(getView());
    	aq.id(R.id.txt_blood_type).text(Shared.safe_get(ar[index], "title"));
    	// The tag takes the item's "value" rather than its title, because that is what onSave
    	// submits.
    	aq.id(R.id.txt_blood_type).tag(Shared.safe_get(ar[index], "value"));
	}
    
	public void onOccupation(View view) {
	    Shared.show_list_selector(Shared.to_string_array(Shared.safe_get_array(Shared.safe_get_object(Data.getInstance().loadJSONObject("startup"), "occupations"), "items"), "title"), this, "onOccupationResult");
	}

	public void onOccupationResult(int index) {
	    JSONObject[] ar = Shared.safe_get_array(Shared.safe_get_object(Data.getInstance().loadJSONObject("startup"), "occupations"), "items");
        AQuery aq = new AQuery(getView());
    	aq.id(R.id.txt_occupation).text(Shared.safe_get(ar[index], "title"));
    	aq.id(R.id.txt_occupation).tag(Shared.safe_get(ar[index], "value"));
	}

	public void onIncome(View view) {
	    Shared.show_list_selector(Shared.to_string_array(Shared.safe_get_array(Shared.safe_get_object(Data.getInstance().loadJSONObject("startup"), "incomes"), "items"), "title"), this, "onIncomeResult");
	}

	public void onIncomeResult(int index) {
	    JSONObject[] ar = Shared.safe_get_array(Shared.safe_get_object(Data.getInstance().loadJSONObject("startup"), "incomes"), "items");
        AQuery aq = new AQuery(getView());
    	aq.id(R.id.txt_income).text(Shared.safe_get(ar[index], "title"));
    	aq.id(R.id.txt_income).tag(Shared.safe_get(ar[index], "value"));
	}
	
	/**
	 * The dialog opens on the date already in the field. If the field is empty it opens on the
	 * date 18 years before today; if the text fails to parse, it opens on today.
	 */
	public void onBirthDay(View view) {
		Calendar selected = Calendar.getInstance();
    	
    	String current = new AQuery(getView()).id(R.id.txt_birthday).getText().toString();

	    final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	    
	    if (Shared.is_not_empty(current)) {
	    	try {
				selected.setTime(fmt.parse(current));
			} catch (ParseException e) {
				e.printStackTrace();
			}
	    }

    	final Calendar limit = Calendar.getInstance();
    	// limit is the current moment moved back 18 years, the latest birth moment that is still
    	// accepted.
    	limit.add(Calendar.YEAR, -18);
    	
    	if (Shared.is_empty(current)) {
    		selected.setTime(limit.getTime());
    	}

    	int year = selected.get(Calendar.YEAR);
	    int month = selected.get(Calendar.MONTH);
	    int day = selected.get(Calendar.DAY_OF_MONTH);
	    
	    final Date max_date = limit.getTime();

	    DatePickerDialog dlg = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// DatePicker months are zero-based, so January arrives as 0 and is formatted as
				// 01.
				month++;

                Calendar calendar = Calendar.getInstance();
				try {
					// Parsing the formatted string gives midnight of the chosen day. A parse
					// failure drops the choice without changing the field.
					calendar.setTime(fmt.parse(String.format("%04d-%02d-%02d", year, month, day)));
				} catch (ParseException e) {
					return;
				}
				
				// max_date keeps today's time of day while the chosen date is at midnight. So a
				// birthday exactly 18 years ago is earlier than max_date and is accepted; any
				// later day shows the message and the field stays unchanged.
				if (calendar.getTime().getTime() > max_date.getTime()) {
					Shared.show_message(Shared.__("18歳未満の方はご利用になれません"));
				} else {
        	        AQuery aq = new AQuery(getView());
					aq.id(R.id.txt_birthday).text(String.format("%04d-%02d-%02d", year, month, day));
				}
			}
	    }, year, month, day);

	    dlg.show();
	}
    
	public void onSave(View view) {
        AQuery aq = new AQuery(getView());
        
	    // No request is sent without a photo; the user only sees the prompt.
	    if (file == null) {
	    	Shared.show_message(Shared.__("写真を設定してください"));
	    } else {
		    HashMap<String,Object> params = new HashMap<String,Object>();
		    // Every save sends more=1 alongside the edited fields.
		    params.put("more", "1");
		    if (Shared.safe_get_bool(Data.getInstance().loadJSONObject("myprofile"), "nicknameMode")) {
		    	params.put("nickName", aq.id(R.id.txt_nickname).getText().toString());
		    } else {
			    params.put("firstname", aq.id(R.id.txt_firstname).getText().toString());
			    params.put("lastname", aq.id(R.id.txt_lastname).getText().toString());
		    }
		    
		    params.put("birthdate", aq.id(R.id.txt_birthday).getText().toString());
		    // Tags carry the raw values, which are strings except numberOfPeople, an Integer. A
		    // field never chosen sends whatever its tag already holds.
		    params.put("bloodType", aq.id(R.id.txt_blood_type).getTag());
		    params.put("occupation", aq.id(R.id.txt_occupation).getTag());
		    params.put("income", aq.id(R.id.txt_income).getTag());
		    params.put("numberOfPeople", aq.id(R.id.txt_number_of_people).getTag());
	    	params.put("photo", file);
	    	
		    // The reply goes to saveResult, found by name.
		    Net.post(getActivity(), Define.URLPREFIX + "v3/myprofile", params, this, "saveResult", false);
	    }
	}
	
    /**
     * A null result ends the flow silently. Otherwise the profile is fetched again so the cache
     * reflects the server's copy.
     */
    public void saveResult(String url, Object result, AjaxStatus status) {
		JSONObject json = (JSONObject) result;
		if (json == null) {
		} else {
    	    Net.post(getActivity(), Define.URLPREFIX + "v3/myprofile", null, this, "myprofileResult", true);
		}
	}
	
    /**
     * Stores the returned profile as the new "myprofile" cache. It sends a creation event the
     * first time, sets is_profile_saved, and sends an update event on later saves.
     */
    public void myprofileResult(String url, Object result, AjaxStatus status) {
		JSONObject json = (JSONObject) result;
		if (json == null) {
		} else {
	        Data.getInstance().saveJSONObject("myprofile", json);
	        if (Data.getInstance().loadBoolean("is_profile_saved")) {
		        Define.send_event("プロフィール更新");
		    } else {
		        Define.send_event("プロフィール作成");
		        Data.getInstance().save("is_profile_saved", true);
		    }
	    }
	}
}
