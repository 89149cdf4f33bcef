package com.quarodex.mytreat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.StoreBillingService;
import com.quarodex.mytreat.server.AppServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.ixvetec.common.StartupActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app with Robolectric as its host: the server replacement, Define pointed at it, the
 * billing stand-in bound to the app's bind intent; then StartupActivity, each activity the app
 * asks for in turn, and the screen the user sees. On a new device that is the register screen;
 * here the user then picks female and taps OK.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static StoreBillingService billing;

    /** The host's part, before the app starts. */
    public static AppServer host() throws Exception {
        AppServer server = new AppServer(0);
        Define.URLPREFIX = server.base() + "app/api/";
        Define.ADURL = server.base() + "ad/mytreat_android.json";
        Define.HELPURL = server.base() + "app/help/" + Define.APP_ID + "/index_android.html";
        Define.EURAURL = server.base() + "app/terms/" + Define.APP_ID + "/terms-ja_JP.html";
        android.app.Application app = RuntimeEnvironment.getApplication();
        billing = new StoreBillingService(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
        // An installed package always holds its signing certificate; Robolectric's holds none.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] { new Signature("30820122") };
        return server;
    }

    /** The activity in front, as follow last left it. */
    public static Activity front;
    public static final List<ShadowActivity.IntentForResult> requests = new ArrayList<>();

    public static Activity follow(Activity activity) throws Exception {
        return follow(activity, () -> false);
    }

    /**
     * Runs the main looper in step with the clock until done holds or nothing new has happened
     * for a while, starting each activity the app asks for; returns the one in front.
     */
    public static Activity follow(Activity activity, BooleanSupplier done) throws Exception {
        front = activity;
        long quietUntil = System.currentTimeMillis() + 1500;
        while (!done.getAsBoolean() && System.currentTimeMillis() < quietUntil) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            ShadowActivity.IntentForResult next;
            while ((next = shadowOf(front).getNextStartedActivityForResult()) != null) {
                if (next.requestCode < 0 && next.intent.getComponent() != null) {
                    front = Robolectric.buildActivity(Class.forName(next.intent.getComponent().getClassName())
                            .asSubclass(Activity.class), next.intent).setup().get();
                    quietUntil = System.currentTimeMillis() + 1500;
                } else {
                    // What is started for a result, or outside the app, is left for its caller.
                    requests.add(next);
                }
            }
            Thread.sleep(10);
        }
        return front;
    }

    /** The activity, the fragment in the tab content, the visible texts and any open dialog. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder("activity: " + activity.getClass().getSimpleName() + "\n");
        if (activity instanceof FragmentActivity) {
            Fragment tab = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
            out.append("fragment: ").append(tab == null ? "-" : tab.getClass().getSimpleName()).append('\n');
        }
        out.append("texts: ").append(texts(activity.getWindow().getDecorView(), new ArrayList<String>())).append('\n');
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog: ").append(shadowOf(dialog).getMessage()).append('\n');
        }
        return out.toString();
    }

    static List<String> texts(View view, List<String> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return found;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    @Test
    public void start() throws Exception {
        AppServer server = host();
        try {
            Activity activity = follow(Robolectric.buildActivity(StartupActivity.class).setup().get());
            System.out.println(screen(activity));
            if (activity instanceof RegisterActivity) {
                activity.findViewById(R.id.rb_female).performClick();
                activity.findViewById(R.id.btn_ok).performClick();
                activity = follow(activity);
                System.out.println(screen(activity));
            }
        } finally {
            server.stop();
        }
    }
}
