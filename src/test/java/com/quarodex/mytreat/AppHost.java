/*
 * Base class for the app tests: before each test it resets static state left by the previous one
 * and starts a new server through Start.host, and afterwards stops it. Subclasses drive the UI
 * through the helpers, which all act on Start.front. They advance the app with until, which runs
 * Start.follow from the current front activity. The call helpers post forms straight to the server
 * as other devices, so a test can set up partners, messages and codes the app then loads.
 * For-result intents that follow sets aside are taken in order by nextRequest.
 */
package com.quarodex.mytreat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import com.android.camera.CropImage;
import com.facebook.Session;
import com.quarodex.mytreat.server.AppServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.ixvetec.common.AbstractMainActivity;
import org.ixvetec.common.Data;
import org.ixvetec.common.Net;
import org.ixvetec.common.Shared;
import org.ixvetec.common.StartupActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The host for each test: a fresh server, the app's statics as a new process has them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    /**
     * Created anew for every test by host, so each test sees its own base URL and data.
     */
    protected AppServer server;

    /**
     * Runs before every test method, so statics changed by an earlier test in this JVM are back at
     * their starting values.
     */
    @Before
    public void host() throws Exception {
        ((Map<?, ?>) field(Data.class, "cache").get(Data.getInstance())).clear();
        // These static flags outlive a single test, so both are set back to false before the app
        // starts again.
        field(Shared.class, "is_moving").set(null, false);
        field(Shared.class, "is_message_show").set(null, false);
        // Cleared to null, the value it has when a new process starts.
        Define._isDebugBuild = null;
        // Start.requests is static and shared, so intents left by an earlier test would otherwise
        // be the first ones that nextRequest returns.
        Start.requests.clear();
        Session.setActiveSession(null);
        // Comes last: Start.host repoints the Define URLs at the new server, so only requests made
        // after this line reach it.
        server = Start.host();
    }

    @After
    public void stopServer() {
        // Stops the server started in host, freeing its port and threads whether the test passed
        // or threw.
        server.stop();
    }

    /**
     * Looks up a field declared on c itself, including a private one, and opens it to reflection;
     * an inherited or renamed field throws NoSuchFieldException.
     */
    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Starts the app the way a launch does and follows each activity it opens until nothing new
     * happens; returns the one in front.
     */
    protected Activity start() throws Exception {
        return Start.follow(Robolectric.buildActivity(StartupActivity.class).setup().get());
    }

    /**
     * Goes on from Start.front rather than a new activity; it returns when done holds or after a
     * quiet spell, and never fails by itself, so callers assert afterwards.
     */
    protected Activity until(BooleanSupplier done) throws Exception {
        return Start.follow(Start.front, done);
    }

    /**
     * On a fresh device start lands on the register screen, whose gender radio and OK button are
     * tapped here.
     */
    protected MainActivity register(String gender) throws Exception {
        start();
        tap(gender.equals("male") ? R.id.rb_male : R.id.rb_female);
        tap(R.id.btn_ok);
        // The instanceof check comes first, so tab() is never called on a front activity that
        // isn't a MainActivity.
        return (MainActivity) until(() -> Start.front instanceof MainActivity && tab() != null);
    }

    /** The own user as the app last saved it. */
    protected JSONObject user() {
        return Shared.safe_get_object(Data.getInstance().loadJSONObject("myprofile"), "user");
    }

    protected String myId() {
        return Shared.safe_get(user(), "id");
    }

    /** The camera path: a photo taken, handed to the crop, and back to the profile screen. */
    protected MyProfileFragment takePhoto() throws Exception {
        // The camera run: the profile screen's photo pane opens a chooser, and its first item is
        // expected to be the camera.
        tap(R.id.btn_my_profile);
        MyProfileFragment profile = tabUntil(MyProfileFragment.class);
        tap(R.id.pane_photo);
        pick(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, nextRequest().intent.getAction());
        Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        // No camera runs, so the bitmap is written to the file the app reads after the camera
        // returns.
        Shared.save_bitmap(photo, AbstractMainActivity.getImageFile());
        // Reports success with no data Intent; the app reads the photo from the file written just
        // above.
        shadowOf(Start.front).callOnActivityResult(AbstractMainActivity.REQUEST_CAMERA, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = nextRequest();
        // The crop is started for a result, so follow only records it; it is built here by hand
        // and run through setup.
        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
        // Sends the cropper's own result code back with the request code the app used, as the
        // system would.
        shadowOf(Start.front).callOnActivityResult(crop.requestCode, shadowOf(cropper).getResultCode(), null);
        return profile;
    }

    /** A photo saved through My Profile, which approves the user. */
    protected void approve() throws Exception {
        takePhoto();
        tap(R.id.btn_ok);
        // Approval shows only in the saved "approved" flag, so the wait ends once it reads true.
        until(() -> Data.getInstance().loadBoolean("approved"));
    }

    /** The search button, then a fix, until the people grid shows its answer in cells. */
    protected GridView search(double latitude, double longitude) throws Exception {
        // Switches to the people tab only when another tab is in front.
        if (!(tab() instanceof PeopleFragment)) {
            tap(R.id.btn_people);
            tabUntil(PeopleFragment.class);
        }
        // view returns null when the button isn't in the front activity, so the tap is skipped
        // then.
        if (view(R.id.btn_search) != null) {
            tap(R.id.btn_search);
        }
        locate(latitude, longitude);
        GridView grid = ((PullToRefreshGridView) view(R.id.pull_refresh_grid)).getRefreshableView();
        // Ends when the grid has at least one cell or on the quiet timeout; the caller checks the
        // contents.
        until(() -> grid.getChildCount() > 0);
        return grid;
    }

    protected Fragment tab() {
        // Casts Start.front, so it throws ClassCastException unless a MainActivity is in front.
        return ((MainActivity) Start.front).getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
    }

    protected <T extends Fragment> T tabUntil(Class<T> type) throws Exception {
        // Waits for isResumed as well as the type, so the fragment's views exist before the caller
        // taps into them.
        until(() -> type.isInstance(tab()) && tab().isResumed());
        return type.cast(tab());
    }

    protected View view(int id) {
        return Start.front.findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void tap(int id) {
        view(id).performClick();
    }

    /** The newest alert open in front of the user, the progress dialog aside. */
    protected AlertDialog dialog() {
        // Looks from newest to oldest, so the dialog opened last wins. ProgressDialog is a
        // subclass of AlertDialog and must be excluded by name; dialogs that were dismissed stay
        // in the shown list, hence the isShowing check.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog) && shown.get(i).isShowing()) {
                return (AlertDialog) shown.get(i);
            }
        }
        return null;
    }

    protected AlertDialog awaitDialog() throws Exception {
        until(() -> dialog() != null);
        return dialog();
    }

    protected String message() {
        // Null when no alert is open; otherwise the message as a String.
        return dialog() == null ? null : String.valueOf(shadowOf(dialog()).getMessage());
    }

    protected void ok() {
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
    }

    protected void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs what the click posted to the main looper, such as the dialog's dismissal and its
        // listener.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected ShadowActivity.IntentForResult nextRequest() throws Exception {
        // Oldest first: requests are removed in the order follow recorded them.
        until(() -> !Start.requests.isEmpty());
        return Start.requests.remove(0);
    }

    protected void pick(int index) throws Exception {
        // Clicks the item at that index in the open alert's list; there must be an open alert.
        shadowOf(dialog()).clickOnItem(index);
    }

    /** The device reports a fix here, from a provider that is on. */
    protected void locate(double latitude, double longitude) {
        LocationManager lm = (LocationManager) Start.front.getSystemService(Context.LOCATION_SERVICE);
        // Turns GPS on first, so the location manager hands the fix to the app's listeners for
        // that provider.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(50);
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(location);
    }

    protected String me() {
        // The same value Net sends as uniqueIdentifier, so call(me(), ...) speaks to the server as
        // this app.
        return Net.get_uuid();
    }

    /** Another device's request, as its app sends it: the device id, then keys and values. */
    protected JSONObject call(String device, String endpoint, Object... keysAndValues) throws Exception {
        // Only the values are URL-encoded; the device id and keys go as given. For example
        // call("dev-b", "message", "content", "a b") sends uniqueIdentifier=dev-b&content=a+b. An
        // odd number of keysAndValues throws ArrayIndexOutOfBoundsException.
        StringBuilder form = new StringBuilder("uniqueIdentifier=" + device);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.append('&').append(keysAndValues[i]).append('=')
                    .append(URLEncoder.encode(String.valueOf(keysAndValues[i + 1]), StandardCharsets.UTF_8));
        }
        // Built from the current URLPREFIX, so repointing it in a test also moves these calls.
        HttpURLConnection c = (HttpURLConnection) new URL(Define.URLPREFIX + "v3/" + endpoint).openConnection();
        // With output enabled and a body written, HttpURLConnection sends a POST.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws IOException on an error status; the body must be a JSON object.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Another device that registered with a gender and stands at a place. */
    protected String device(String id, String gender, double latitude, double longitude) throws Exception {
        // Registers the device, reports its place so it appears in others' nearby lists, then
        // reads its server id from its own profile.
        call(id, "register", "gender", gender, "invitationCode", "");
        call(id, "peoplenearby", "latitude", latitude, "longitude", longitude);
        return Shared.safe_get(Shared.safe_get_object(call(id, "myprofile"), "user"), "id");
    }
}
