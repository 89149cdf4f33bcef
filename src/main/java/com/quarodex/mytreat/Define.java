/*
 * Holds app-wide settings in static fields. A static initializer fills them once for the chosen
 * APP constant and builds the API, help and terms URLs from one domain. isDebugBuild compares the
 * package's signature hashes with a fixed value and caches the answer. The send_event overloads
 * all end in one four-argument tracker call, filling in Default as category, the stored profile's
 * gender as label and 1 as value. Every overload does nothing while ENABLE_GA is false.
 */
package com.quarodex.mytreat;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;

import org.json.JSONObject;
import org.ixvetec.common.Data;
import org.ixvetec.common.Shared;

public final class Define {

    /**
     * Compared with each signature's hashCode in isDebugBuild.
     */
    protected static final int DEBUG_SIGNATURE_HASH = 213844816;

    // GCM (Google Cloud Messaging)
    public static final String GCM_SENDER_ID_DEBUG = "YOUR_GCM_SENDER_ID";
    public static final String GCM_SENDER_ID_RELEASE = "YOUR_GCM_SENDER_ID";

    // == APP Types.
    public static final int APP_CHATNOW = 1;
    public static final int APP_MYTREAT = 2;

    // == Define Specified application features.
    public static final int APP = Define.APP_MYTREAT;

    /**
     * Set to true only in the APP_MYTREAT branch below.
     */
    public static boolean ENABLE_GA = false;

    public static String BUNDLE_ID;
    public static String APP_ID;

    // *** For Google AdSense.
    public static String ADURL;

    // *** For Invite Friends Feature.
    public static boolean ENABLE_INVITE;

    public static String URLPREFIX;
    public static String HELPURL;
    public static String EURAURL;

    // == Driven by APP.
    static {
        // ***** URL Prefix
        String app_domain = "http://app.example";

        // This is the only branch. Any other APP value leaves BUNDLE_ID, APP_ID and ADURL null,
        // and ENABLE_INVITE and ENABLE_GA false.
        if (APP == APP_MYTREAT) {
            BUNDLE_ID = "com.example.MyTreat";
            APP_ID = "MyTreat";
            // *** ★For MyTreat Google ADsense.
            ADURL = "http://ad.example/ad/mytreat_android.json";
            ENABLE_INVITE = true;

            // *** ★For MyTreat GoogleAnalytics.
            ENABLE_GA = true;
        }

        // Callers append paths such as v3/messages directly to URLPREFIX. HELPURL and EURAURL
        // embed APP_ID, so they must be built after it is set.
        URLPREFIX = app_domain + "/app/api/";
        HELPURL = app_domain + "/app/help/" + APP_ID + "/index_android.html";
        EURAURL = app_domain + "/app/terms/" + APP_ID + "/terms-ja_JP.html";
    }

    /**
     * Null means not yet checked. The first call fills it, and later calls return the cached value
     * without touching the package manager.
     */
    protected static Boolean _isDebugBuild = null;

    // 開発用ビルドかどうかチェック
    public static boolean isDebugBuild(Context context) {
        if (Define._isDebugBuild == null) {
            try {
                // Set before the lookup so that a failed lookup, or no matching signature, still
                // caches false.
                Define._isDebugBuild = false;

                PackageInfo packageInfo = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(),
                                PackageManager.GET_SIGNATURES);

                Signature sigs[] = packageInfo.signatures;
                for ( int i=0; i<sigs.length;i++) {
                    // Logs each signature's hash before it is compared.
                    Log.d("", "SIG:" + sigs[i].hashCode());

                    // A single matching signature is enough to count as a debug build.
                    if (sigs[i].hashCode() == Define.DEBUG_SIGNATURE_HASH) {
                        Define._isDebugBuild = true;
                        break;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return Define._isDebugBuild;
    }

    public static void send_event(String category, String action, String label, int value) {
        if (ENABLE_GA) {
            EasyTracker.getTracker().sendEvent(category, action, label, (long) value);
        }
    }
    public static void send_event(String category, String action, String label) {
        if (ENABLE_GA) {
            // The value defaults to 1.
            send_event(category, action, label, 1);
        }
    }
    public static void send_event(String category, String action) {
        if (ENABLE_GA) {
            // *** ユーザを取得して, gender属性と一緒に記録する.
            JSONObject myprofile = Data.getInstance().loadJSONObject("myprofile");
            // The user's gender from the stored profile becomes the event label.
            JSONObject user = Shared.safe_get_object(myprofile, "user");
            String gender = Shared.safe_get(user, "gender");
            send_event(category, action, gender);
        }
    }
    public static void send_event(String action) {
        if (ENABLE_GA) {
            // *** ユーザを取得して, gender属性と一緒に記録する.
            JSONObject myprofile = Data.getInstance().loadJSONObject("myprofile");
            JSONObject user = Shared.safe_get_object(myprofile, "user");
            String gender = Shared.safe_get(user, "gender");
            // Uses the Default category with the gender label, and a value of 1 through the
            // three-argument overload.
            send_event("Default", action, gender);
        }
    }
    public static void send_event(String action, int value) {
        if (ENABLE_GA) {
            // *** ユーザを取得して, gender属性と一緒に記録する.
            JSONObject myprofile = Data.getInstance().loadJSONObject("myprofile");
            JSONObject user = Shared.safe_get_object(myprofile, "user");
            String gender = Shared.safe_get(user, "gender");
            // Same as the single-argument form, but passes the caller's value in place of 1.
            send_event("Default", action, gender, value);
        }
    }
}
