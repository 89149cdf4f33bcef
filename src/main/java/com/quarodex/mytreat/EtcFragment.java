/*
 * Builds the "others" settings screen, whose table rows depend on the cached profile's gender, and
 * routes row taps to points, invitation, Facebook invite and help screens. Each destination except
 * the Facebook invite is pushed as a new fragment through Shared. A Facebook session is made
 * active in onCreateView, then used by the start, stop, activity-result and save-state callbacks,
 * which all assume it exists. Inviting opens the session with login allowed and shows the
 * app-request dialog once the session is open. A separate button asks for confirmation before
 * posting a profile-hide request.
 */
package com.quarodex.mytreat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import br.com.dina.ui.widget.UITableView;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;

import org.json.JSONObject;
import org.ixvetec.common.BrowserFragment;
import org.ixvetec.common.Data;
import org.ixvetec.common.Net;
import org.ixvetec.common.Shared;

public final class EtcFragment extends SherlockFragment {

	
	/**
	 * One shared callback instance is used for restore, open, add and remove, so removeCallback in
	 * onStop detaches the same object that onStart added.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	
	private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
        	session.isOpened();
        }
    }
	
	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
    	View rootView = inflater.inflate(R.layout.activity_etc, container, false);
    	
    	AQuery aq = new AQuery(getActivity(), rootView);
    	
    	
    	// AQuery calls onDisable by reflection, so it must stay public and take a View, and
    	// renaming it requires changing this string.
    	aq.id(R.id.btn_disable).clicked(this, "onDisable");
    	
    	
    	
    	UITableView tableView0 = (UITableView)rootView.findViewById(R.id.tableView0);
    	UITableView tableView1 = (UITableView)rootView.findViewById(R.id.tableView1);
    	UITableView tableView2 = (UITableView)rootView.findViewById(R.id.tableView2);
    	
    	// A missing profile or gender yields a value that is not "female", so such users get the
    	// three-row layout.
    	String gender = Shared.safe_get(
				Shared.safe_get_object(Data.getInstance().loadJSONObject("myprofile"), "user"), "gender");
    	// Female users get no points row and only the Facebook row in tableView1, which changes
    	// what each index in tableView1 means below.
    	if(!"female".equals(gender)){
    		tableView0.addBasicItem("ポイントの確認と購入");
        	tableView1.addBasicItem("招待IDでポイントをもらう");
        	tableView1.addBasicItem("facebookで友達を招待する", "友達を招待してポイントGET!");
    	}
    	else{
    		tableView1.addBasicItem("facebookで友達を招待する");
    	}
    	
    	
    	tableView2.addBasicItem("ヘルプ");
    	
    	
    	tableView0.setClickListener(new UITableView.ClickListener() {
    		@Override
    		public void onClick(int index) {
    			onPoint(null);
    		}
    	});
    	
    	tableView1.setClickListener(new UITableView.ClickListener() {
    		@Override
    		public void onClick(int index) {
    			// Gender is read again at tap time and must pick the same branch as the rows built
    			// above; for example, non-female index 0 is the invitation-ID row and index 1 is
    			// Facebook.
    			String gender = Shared.safe_get(
    					Shared.safe_get_object(Data.getInstance().loadJSONObject("myprofile"), "user"), "gender");
    			if(!"female".equals(gender)){
    				switch(index){
    				case 0:
	    				onInvite(null);
	    				break;
	    			default:
	    				onFacebook(null);
	    				break;
    				}
    			}
    			else{
    				onFacebook(null);
    			}
    		}
    	});
    	
    	tableView2.setClickListener(new UITableView.ClickListener() {
    		@Override
    		public void onClick(int index) {
    			onHelp(null);
    		}
    	});
    	
    	// Rows are only shown after commit, so every row must be added before these calls.
    	tableView0.commit();
    	tableView1.commit();
    	tableView2.commit();
    	
    	
    	
    	
    	
    	
    	// An existing active session is reused; otherwise it is restored from saved state, or a
    	// new one is created, and it is opened silently only when a cached token was loaded.
    	Session session = Session.getActiveSession();
    	if (session == null) {
    	    if (savedInstanceState != null) {
    	        session = Session.restoreSession(getActivity(), null, statusCallback, savedInstanceState);
    	    }
    	    if (session == null) {
    	        session = new Session(getActivity());
    	    }
    	    Session.setActiveSession(session);
    	    if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
    	        session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
    	    }
    	}
    	
        return rootView;
	}
	

	

	@Override
    public void onResume() {
        super.onResume();
        ((MainActivity)getActivity()).setTitleBar(this, "others", 0, null, 0, null);
    }
	
	 @Override
	 public void onStart() {
		 super.onStart();
	     // Relies on onCreateView having set an active session, since onCreateView runs before
	     // onStart.
	     Session session = Session.getActiveSession();

	     session.addCallback(statusCallback);
	     
	     
	     // The flag is cleared after use so that coming back to this fragment does not reopen the
	     // invite dialog.
	     if(getArguments() != null && getArguments().getBoolean("is_show_invite", false)){
	    	 onFacebook(null);
	     	 getArguments().putBoolean("is_show_invite", false);
	     }
	     
	 }
	 
	 
	 
	 
	 @Override
	 public void onStop() {
	     super.onStop();
	     Session session = Session.getActiveSession();
	     session.removeCallback(statusCallback);
	 }
	
	 @Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data) {
	   super.onActivityResult(requestCode, resultCode, data);
	   // Forwards results so that a Facebook login started from this fragment can complete.
	   Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
	 }

	 @Override
	 public void onSaveInstanceState(Bundle outState) {
	     super.onSaveInstanceState(outState);
	     Session session = Session.getActiveSession();
	     // Pairs with restoreSession in onCreateView, which reads this bundle after recreation.
	     Session.saveSession(session, outState);
	 }

	
	
	public void onDisable(View button){
		
		Shared.show_conform(null, "プロフを非公開にすると近くの人一覧に表示されなくなり、メッセージ送受信もできなくなります。なお、再度アプリを再開される場合は自動的に前のデータが引き継がれます。", this, "doDisable");
	
	}
	
	public void doDisable(){
		
		// The server response is not checked; disableResult only logs an analytics event, whatever
		// the status.
		Net.post(getActivity(),  Define.URLPREFIX 
				+ "v3/resign", 
				null, this, "disableResult", false);
	}
	
	public void disableResult(String url, Object json, AjaxStatus status){
		Define.send_event("プロフィール非公開");
	}
	
	
	

	public void onHelp(View button) {
		
		Fragment f = new BrowserFragment();
		Bundle bundle = new Bundle();
		bundle.putString("url", Define.HELPURL);
	    f.setArguments(bundle);
	    Shared.push_fragment(this, f);
		
	}
	
	
	public void onInvite(View button){
	
		JSONObject startup = Data.getInstance().loadJSONObject("startup");
		
		Fragment f = new BrowserFragment();
		Bundle bundle = new Bundle();
		bundle.putString("url", Shared.safe_get(startup, "invitationCodePageURL"));
	    f.setArguments(bundle);
	    Shared.push_fragment(this, f);

		
		
	}

	public void onPoint(View button){
		
		Fragment f = new PointFragment();
	    Shared.push_fragment(this, f);
		
	}
	
	
	

	public void onFacebook(View button) {
		
		Define.send_event("Facebook招待画面（認証前)");
		
		// Passing true lets the SDK show a login UI; the request dialog is only opened from the
		// callback once the session reports it is open.
		Session.openActiveSession(getActivity(), this, true, new Session.StatusCallback() {
    		
    		// callback when session changes state
    		@Override
    		public void call(Session session, SessionState state, Exception exception) {
	    		    
			    	if (session.isOpened()) {
			    		show_fb_request();
			    	}
	    		}
		});
		
		
		
        
	}
	
	private void show_fb_request(){
		
		Define.send_event("Facebook招待画面開いた");
		JSONObject startup = Data.getInstance().loadJSONObject("startup");
		
		Bundle params = new Bundle();
		
		// The same invitation code goes both into the request data and into the visible message
		// text.
		params.putString("data", Shared.safe_get(startup, "invitationCode"));

		
		
		params.putString("message", "一緒に【無料アプリおごりん】を始めませんか？ インストール後の最初の招待ID欄に["+Shared.safe_get(startup, "invitationCode")+"]を入力すればプレゼントがもらえます！");
		
		WebDialog requestsDialog = (
		    new WebDialog.Builder(getActivity(), Session.getActiveSession(), "apprequests",params)
		        .setOnCompleteListener(new WebDialog.OnCompleteListener() {

		            @Override
		            public void onComplete(Bundle values,
		                FacebookException error) {
		            	if (values != null) {
		            		Define.send_event("Facebook招待送信した");
		            		// Reports the number of returned keys minus one, so a result bundle
		            		// holding 4 keys logs 3.
		            		Define.send_event("Facebook招待送信数", values.keySet().size() - 1);
		            	}
		            }

		        }))
		        .build();
		
		Window requestsDialog_window = requestsDialog.getWindow();
		// Value and mask are equal, so only the full-screen bit is set and the other window flags
		// are kept.
		requestsDialog_window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestsDialog.show();
	}
	
	
}
