package com.quarodex.mytreat;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.android.vending.billing.IInAppBillingService;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

import net.nend.android.NendAdListener;
import net.nend.android.NendAdView;

import org.json.JSONObject;
import org.ixvetec.common.AbstractMainActivity;
import org.ixvetec.common.Data;
import org.ixvetec.common.Net;
import org.ixvetec.common.Shared;

/**
 * Hosts the tab screens, binds the in-app billing service to sell and restore credit packs,
 * registers for GCM and rotates a banner ad chosen by weight.
 */
public class MainActivity extends AbstractMainActivity {

	IInAppBillingService billing;

	boolean is_restore = false;
	boolean is_initialized = false;
	
	BroadcastReceiver receiver = null;
	
	private boolean isRunning = false;
	
	private ArrayList<JSONObject> sku_list;

	public ArrayList<JSONObject> getSKUList() {
		return sku_list;
	}

	/**
	 * Fetches owned in-app items and sends each one to the server as if it had just been bought.
	 * The continuation token is read but not followed, so only the first page is processed.
	 */
	private void restore_purchases() {
		Bundle result = null;			
		try {
			result = billing.getPurchases(3, this.getApplicationContext().getPackageName(), "inapp", null);
		} catch (RemoteException e) {
			e.printStackTrace();
		}	
		if (result != null) {
			int res = result.getInt("RESPONSE_CODE");
			if (res != 0) {
				Shared.trace(String.format("Error getPurchases: %d", res));
			}
			
			ArrayList<String> skus = result.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			ArrayList<String> datas = result.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> sigs = result.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
	        result.getString("INAPP_CONTINUATION_TOKEN");
	        
	        Shared.trace("-----INAPP_PURCHASE_ITEM_LIST-----------------");
	        for (String l : skus) {
	        	Shared.trace(l);
	        }
	        
	        // Purchase data and signatures are matched by index, and the loop stops at the shorter
	        // list.
	        for (int i = 0; i < Math.min(datas.size(), sigs.size()); i++) {
				process_buy_result(datas.get(i), sigs.get(i));
	        }	
		}
	}

	public void buy(String sku_id) {
		Bundle bundle = null;			
		try {
			// The payload combines the SKU, the device UUID and the current time in milliseconds,
			// so repeated buys of the same SKU get distinct payloads.
			String developer_payload = sku_id + Net.get_uuid() + System.currentTimeMillis();
			bundle = billing.getBuyIntent(3, this.getPackageName(), sku_id, "inapp", developer_payload);
		} catch (RemoteException e) {
			e.printStackTrace();
		}		
		Shared.trace("getBuyIntent: "+ bundle.getInt("RESPONSE_CODE"));
		
		PendingIntent pendingIntent = bundle.getParcelable("BUY_INTENT");
		try {
			// REQUEST_BUY identifies the purchase flow when the result comes back.
			this.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_BUY, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void process_buy_result(String data, String sig) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("data", data);
		params.put("sig", sig);

		Net.post(this, Define.URLPREFIX +"v3/transaction-android", params, this, "transactionResult", false);
	}
	
	public void transactionResult(String url, Object result, AjaxStatus status) {
		// The purchase is consumed only after the server reports success. That lets the same
		// credit pack be bought again and leaves unverified purchases for the next restore.
		JSONObject json = (JSONObject) result;
		if (json != null && Shared.safe_get_bool(json, "status")) {
			String token = Shared.safe_get(json, "purchaseToken");
			int res = 0;
			try {
				res = billing.consumePurchase(3, this.getApplicationContext().getPackageName(), token);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			Shared.trace("consumePurchase: " + res);
			
			Intent broadcast_intent = new Intent();
			broadcast_intent.setAction("ON_CREDITS");
			sendBroadcast(broadcast_intent);// ブロードキャストを送信

			// The stored credits limit is cleared after the event is sent, so each purchase
			// reports it once.
			Define.send_event("ポイント購入:" + Data.getInstance().loadString("last_credits_limit"));
			Data.getInstance().save("last_credits_limit", "");
		}	
	}	
			
	public void onStop() {
		super.onStop();
		// Pairs with the registration in onStart. The receiver must stay registered only while the
		// activity is started.
		unregisterReceiver(receiver);
		isRunning = false;
		
		if(Define.ENABLE_GA) {
			EasyTracker.getInstance().activityStop(this);
		}
	}
	
	public void onStart() {
		super.onStart();
		isRunning = true;
		// The receiver exists by now because onCreate always runs before the first onStart.
		registerReceiver(receiver, new IntentFilter("ON_MESSAGE"));
		
		if(Define.ENABLE_GA) {
	        EasyTracker.getInstance().activityStart(this);
		}
	}
	
	/**
	 * Clears the unread count of the first conversation with this user, saves it, and refreshes
	 * the tab badge.
	 */
	public void chatLoaded(String user_id) {
		JSONObject conversations = Data.getInstance().loadJSONObject("conversations");
		for (JSONObject obj : Shared.safe_get_array(conversations, "conversations")) {
			if (Shared.safe_get(obj, "otherUserId").equals(user_id)) {
				Shared.safe_put(obj, "numberOfUnreadMessages", 0);
				break;
			}
		}			
		Data.getInstance().saveJSONObject("conversations", conversations);
		updateState();
	}
	
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		String fromUserId = intent.getStringExtra("fromUserId");

		// Reached from a message notification. All notifications are cleared, not only this
		// sender's.
		if (fromUserId != null) {
			chatLoaded(fromUserId);
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancelAll();

			ChatListFragment cf = new ChatListFragment();
			switchTab(cf);
			
			Fragment to = new ChatFragment();
			Bundle args = new Bundle();
			args.putString("user_id", intent.getStringExtra("fromUserId"));
			to.setArguments(args);
			
			// The chat list is placed first and the chat is pushed on the back stack, so Back
			// returns to the list.
			FragmentTransaction ft = cf.getFragmentManager().beginTransaction();
			// Apply the transaction
			ft.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out,
					R.anim.slide_left_in, R.anim.slide_right_out);
			ft.replace(android.R.id.tabcontent, to);
			ft.addToBackStack(null);
			ft.commit();			
		}
	}	

	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        Shared.init_env(this, Define.APP_ID, Define.BUNDLE_ID);
        
        if(Define.ENABLE_GA) {
	        EasyTracker.getInstance().setContext(this);
        }
        
		/**
		 * GCM を有効にする
		 */
		try {
			// checkDevice throws UnsupportedOperationException on devices without GCM, which skips
			// registration and lets the activity continue.
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
			String reg_id = GCMRegistrar.getRegistrationId(this);
			// With no stored registration id, registration starts and finishes asynchronously.
			// Otherwise the existing id is saved for later use.
			if (Shared.is_empty(reg_id)) {
				String sender_id;
				if (Define.isDebugBuild(this)) {
					sender_id = Define.GCM_SENDER_ID_DEBUG;
				} else {
					sender_id = Define.GCM_SENDER_ID_RELEASE;
				}
				GCMRegistrar.register(this, sender_id);
			} else {
				Data.getInstance().save("gcm_reg_id", reg_id);
			}			
		} catch (UnsupportedOperationException e) {
			Shared.trace("GCM unsupported");
		}
		
		setContentView(R.layout.activity_main);

		AQuery aq = new AQuery(this);
		aq.id(R.id.btn_people).clicked(this, "onPeople");
		aq.id(R.id.btn_chat_list).clicked(this, "onChatList");
		aq.id(R.id.btn_my_profile).clicked(this, "onMyProfile");
		aq.id(R.id.btn_more).clicked(this, "onMore");

		aq.id(R.id.tab_badge).invisible();

		// Any ON_MESSAGE broadcast only refreshes the unread badge.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateState();
	        }
		};
        
        // Billing
		Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		billing.setPackage("com.android.vending");
		bindService(billing, conn, BIND_AUTO_CREATE);
    }

	ServiceConnection conn = new ServiceConnection() {

		public void onServiceDisconnected(ComponentName name) {
			billing = null;
		}

		// SKU details are loaded for the three credit tiers before unfinished purchases are
		// restored. Both steps repeat on every reconnect, and sku_list is rebuilt each time.
		public void onServiceConnected(ComponentName name, IBinder service) {
			billing = IInAppBillingService.Stub.asInterface(service);
			
			{
				Bundle query = new Bundle();
				ArrayList<String> skuList = new ArrayList<String>(); 
				skuList.add("tier100");
				skuList.add("tier350");
				skuList.add("tier600");
				query.putStringArrayList("ITEM_ID_LIST", skuList);
				
				Bundle details = null;			
				try {
					details = billing.getSkuDetails(3, MainActivity.this.getApplicationContext().getPackageName(), "inapp", query);
				} catch (RemoteException e) {
					e.printStackTrace();
				}			
			
				if (details != null) {
					int res = details.getInt("RESPONSE_CODE");
					if (res != 0) {
						Shared.trace(String.format("Error getSkuDetails: %d", res));
					}	
					
					sku_list = new ArrayList<JSONObject>(skuList.size());
					
					ArrayList<String> detailsList = details.getStringArrayList("DETAILS_LIST");
					for (String ln : detailsList) {
			        	sku_list.add(Shared.to_object(ln));
					}
	
					// Runs only when the details query returned a bundle.
					restore_purchases();
				}
			}
		}
	};
	
    @Override
    protected void onDestroy() {
    	// conn is nulled after unbinding so the service is unbound at most once.
    	if (conn != null) {
			unbindService(conn);
			conn = null;
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
        super.onResume();
		Net.isAutoPrompt = true;
		Shared.trace("RESUME======================================");		
       	Shared.init_env(this, Define.APP_ID, Define.BUNDLE_ID);		
		
		// After a state restore, or once the first tab is shown, or while fragments are on the
		// back stack, the People tab is not forced over the current screen.
		if (!is_restore && !is_initialized && getSupportFragmentManager().getBackStackEntryCount() == 0) {
			Shared.trace("LOAD LIST TAB !!!!!!!!!!!!!!!!");
			onPeople(null);
			is_initialized = true;
		}
		
		loadAd();
		updateState();

		// 既にチャットをしている者のみ
		if (Data.getInstance().loadBoolean("is_message_connected") || Define.isDebugBuild(this)) {		
			int count_show_review_dialog = Data.getInstance().loadInt("count_show_review_dialog");
			if (count_show_review_dialog == 0) {
				Random random = new Random(System.currentTimeMillis());
				// nextInt(10) < 3 gives a 30% chance for the review prompt. If review is disabled,
				// nothing is shown on that resume and the invite branch is not tried.
				if (random.nextInt(10) < 3) {
					if(!Data.getInstance().loadBoolean("is_disable_review")) {
						Define.send_event("レビュー依頼ポップアップ：表示");
						
		                AlertDialog.Builder builder = new AlertDialog.Builder(this);
		                builder.setTitle(getString(R.string.app_name));
		                builder.setMessage(Shared.__("今後もアプリをご提供できるように、このアプリのレビューをお願い致します。"));
		                builder.setPositiveButton(Shared.__("レビューに協力する"), new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog, int which) {
		                        	Define.send_event("レビュー依頼ポップアップ：OK");
		                            String str = "market://details?id="
		                                    + getApplicationContext().getPackageName();
		                            Uri uri = Uri.parse(str);
		                            Intent i = new Intent(Intent.ACTION_VIEW, uri);
		                            // Saved before the store opens, so a user who agrees is never
		                            // asked again.
		                            Data.getInstance().save("is_disable_review", true);
		                            startActivity(i);
		                    }
		                });
		                builder.setNeutralButton(Shared.__("後で"), new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog, int which) {
		                        	Define.send_event("レビュー依頼ポップアップ：Cancel");
		                    }
		                });
		                builder.create().show();
					}
				} else if (!Data.getInstance().loadBoolean("is_disable_invite")
						&& Shared.find_app(this.getApplicationContext(), "com.facebook.") != null) {
					Define.send_event("招待依頼ポップアップ：表示");
					
	                AlertDialog.Builder builder = new AlertDialog.Builder(this);
	                builder.setTitle(getString(R.string.app_name));
	                String gender = Shared.safe_get(Shared.safe_get_object(Data.getInstance().loadJSONObject("myprofile"), "user"), "gender");
	                if ("male".equals(gender)) {
	                	builder.setMessage(Shared.__("招待IDを使って2000円分のポイントとご飯相手をGETしましょう！"));
	                } else {
	                	builder.setMessage(Shared.__("おごりんは完全無料で個人情報や位置情報が相手に伝わらない安全にこだわったサービスです。友達と一緒にゴチってもらいましょう！"));
	                }
	                builder.setPositiveButton(Shared.__("OK"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	Define.send_event("招待依頼ポップアップ：OK");
                            Data.getInstance().save("is_disable_invite", true);
                            
                    		EtcFragment f = new EtcFragment();
                    		f.setArguments(new Bundle());
                    		f.getArguments().putBoolean("is_show_invite", true);						
                    		switchTab(f);                        	
	                }
	                });
	                builder.setNeutralButton(Shared.__("後で"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	Define.send_event("招待依頼ポップアップ：Cancel");
	                }
	                });
	                builder.create().show();					
				}
			}
			count_show_review_dialog++;
			String gender = Shared.safe_get(Shared.safe_get_object(Data.getInstance().loadJSONObject("myprofile"), "user"), "gender");
			if (gender != null && gender.equals("male")) {
				if (count_show_review_dialog == 8) {
					count_show_review_dialog = 0;
				}
			} else {
				if (count_show_review_dialog == 5) {
					count_show_review_dialog = 0;
				}
			}
			Data.getInstance().save("count_show_review_dialog", count_show_review_dialog);
		}		
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        Shared.trace("SAVE======================================");
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
        Shared.trace("RESTORE======================================");
        is_restore = true;
    }        
    
    PeopleFragment people_fragment = null;
    public void onPeople(View v) {
    	if (people_fragment == null) {
    		people_fragment = new PeopleFragment();
    	}
        switchTab(people_fragment);
    }

    public void onChatList(View v) {
		Net.post(this, Define.URLPREFIX +"v3/conversations", null, this, "conversationsResult", false);
    }
    
	public void conversationsResult(String url, Object result, AjaxStatus status) {
		JSONObject json = (JSONObject) result;
		if (json != null) {
			Data.getInstance().saveJSONObject("conversations", json);
			updateState();
	    	switchTab(new ChatListFragment());
		}
	}
    
    public void updateState() {		
		JSONObject json = Data.getInstance().loadJSONObject("conversations");
		boolean is_new = false;	
		for (JSONObject obj : Shared.safe_get_array(json, "conversations")) {
			if (Shared.safe_get_int(obj, "numberOfUnreadMessages") > 0) {
				is_new = true;
				break;
			}
		}
		AQuery aq = new AQuery(this);
		if (is_new) {
			aq.id(R.id.tab_badge).visible();
		} else {
			aq.id(R.id.tab_badge).invisible();
		}	    	
    }
    
    public void onMyProfile(View v) {
        switchTab(new MyProfileFragment());
    }
    
    public void onMore(View v) {
    	switchTab(new EtcFragment());
    }
    
	void loadAd() {
    	Shared.trace("loadAd====================");	
		RelativeLayout ad_container = (RelativeLayout)new AQuery(this).id(R.id.ad_container).getView();

		// Each valid ad is added once per unit of its ratio, so after the shuffle the first entry
		// is picked with probability ratio / total. With ratios 3 and 1, the odds are 75% and 25%.
		// A ratio of 0 or a missing ratio means the ad is never picked.
		ArrayList<JSONObject> ads = new ArrayList<JSONObject>();
		JSONObject[] ad_list = null;
		JSONObject me = Shared.safe_get_object(Data.getInstance().loadJSONObject("myprofile"), "user");
		if ("female".equals(Shared.safe_get(me, "gender"))) {
			ad_list = Shared.safe_get_array(Data.getInstance().loadJSONObject("ad"), "ad_f");
		} else if ("male".equals(Shared.safe_get(me, "gender"))) {
			ad_list = Shared.safe_get_array(Data.getInstance().loadJSONObject("ad"), "ad_m");
		}
		// Users with no gender-specific list, or an empty one, fall back to the generic ad list.
		if (Shared.is_empty(ad_list)) {
			ad_list = Shared.safe_get_array(Data.getInstance().loadJSONObject("ad"), "ad");
		}
		for (JSONObject ad : ad_list) {
			// Each known network is kept only when all the ids it needs are non-empty; other types
			// are skipped.
			if ("admob".equals(Shared.safe_get(ad, "type")) ? !Shared.is_empty(Shared.safe_get(ad, "id")) :
				"imobile".equals(Shared.safe_get(ad, "type")) ? !Shared.is_empty(Shared.safe_get(ad, "pub_id")) && !Shared.is_empty(Shared.safe_get(ad, "media_id")) && !Shared.is_empty(Shared.safe_get(ad, "spot_id")) :
				"nend".equals(Shared.safe_get(ad, "type")) ? !Shared.is_empty(Shared.safe_get(ad, "id")) && !Shared.is_empty(Shared.safe_get(ad, "spot_id")) : false) {
				int ratio = Shared.safe_get_int(ad, "ratio");
				for (int i = 0; i < ratio; i++) {
					ads.add(ad);
				}
			}
		}
		if (!Shared.is_empty(ads)) {
			Collections.shuffle(ads);
			JSONObject ad = ads.get(0);
	    	Shared.trace("loadAd==================== :" + Shared.safe_get(ad, "type"));	
			// The old banner is removed only when a new one is chosen, so an empty list leaves the
			// current ad in place.
			ad_container.removeAllViews();
			View ad_view = null;
			if ("admob".equals(Shared.safe_get(ad, "type"))) {
				ad_view = new AdView(this, AdSize.BANNER, Shared.safe_get(ad, "id"));
				((AdView)ad_view).loadAd(new AdRequest());
			} else if ("imobile".equals(Shared.safe_get(ad, "type"))) {
				ad_view = jp.co.imobile.android.AdView.create(this, Shared.safe_get_int(ad, "media_id"), Shared.safe_get_int(ad, "spot_id"));
				((jp.co.imobile.android.AdView)ad_view).start();
			} else if ("nend".equals(Shared.safe_get(ad, "type"))) {
				ad_view = new NendAdView(getApplicationContext(), Shared.safe_get_int(ad, "spot_id"), Shared.safe_get(ad, "id"));
				((NendAdView)ad_view).setListener(new NendAdListener() {
	                @Override
	                public void onReceiveAd(NendAdView adView) {
	            		Shared.trace("nend: receive");
	                }
	                @Override
	                public void onFailedToReceiveAd(NendAdView adView) {
	            		Shared.trace("nend: failed");
	                }
	                @Override
	                public void onClick(NendAdView adView) {
		        		Shared.trace("nend: click");
	                }
	            });
				((NendAdView)ad_view).loadAd();
			}
			ad_container.addView(ad_view, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));			
		}
	}
	
	/**
	 * A null title or a 0 image hides that element. The right button takes right_img as its
	 * background, not its image.
	 */
	public void setTitleBar(Object target, String title, int left_img, String left_action, int right_img, String right_action) {
		AQuery aq = new AQuery(this, findViewById(R.id.pane_header));
		if (title != null) {
			aq.id(R.id.btn_title_center).visible().text(title);
		} else {
			aq.id(R.id.btn_title_center).gone();
		}
		
		if (left_img != 0) {
			aq.id(R.id.btn_title_left).visible().image(left_img).clicked(target, left_action);
		} else {
			aq.id(R.id.btn_title_left).gone();	
		}
		
		// A running animation on the old background is stopped before it is replaced. The new
		// background is started only if it is animated.
		Drawable d = findViewById(R.id.btn_title_right).getBackground();
        if (d instanceof AnimationDrawable) {
        	 ((AnimationDrawable)d).stop();
        }		
		if (right_img != 0) {
			aq.id(R.id.btn_title_right).visible().clicked(target, right_action).getView().setBackgroundResource(right_img);
		} else {
			aq.id(R.id.btn_title_right).gone();
		}
		d = findViewById(R.id.btn_title_right).getBackground();
        if (d instanceof AnimationDrawable) {
        	 ((AnimationDrawable)d).start();
        }
	}
}
