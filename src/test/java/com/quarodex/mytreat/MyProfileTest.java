/*
 * Covers editing one's own profile. The first test shows that saving is refused until a photo is
 * set. It then runs the camera and crop path from AppHost and saves a profile with a nickname and
 * blood type. The second tests the date picker at the 18-year limit.
 */
package com.quarodex.mytreat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.graphics.BitmapFactory;
import android.widget.EditText;

import java.util.Calendar;

import org.ixvetec.common.Data;
import org.ixvetec.common.Shared;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Editing one's own profile. */
public class MyProfileTest extends AppHost {

    @Test
    public void saveNeedsPhotoThenStoresProfileWithCroppedPhoto() throws Exception {
        register("male");
        tap(R.id.btn_my_profile);
        tabUntil(MyProfileFragment.class);
        tap(R.id.btn_ok);
        // Without a photo, saving is refused with this message and nothing is sent.
        assertEquals("写真を設定してください", message());
        ok();

        MyProfileFragment profile = takePhoto();
        // inJustDecodeBounds reads only the size of the saved file, not its pixels: the 800 by 600
        // camera image ends up as a 640 by 640 crop.
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(profile.file.getPath(), size);
        assertEquals(640, size.outWidth);
        assertEquals(640, size.outHeight);

        ((EditText) view(R.id.txt_nickname)).setText("たろう");
        tap(R.id.pane_blood_type);
        // The second item of the blood type list, saved as "B".
        pick(1);
        tap(R.id.btn_ok);
        // The save is over once the stored profile shows the new nickname.
        until(() -> Shared.safe_get(user(), "nickName").equals("たろう"));
        assertTrue(Data.getInstance().loadBoolean("approved"));
        JSONObject user = user();
        assertEquals("B", Shared.safe_get(user, "bloodType"));
        // The server now gives a photo URL of its own instead of the placeholder.
        assertFalse(Shared.safe_get(user, "photoLargeUrl").contains("no-photo"));
    }

    @Test
    public void birthdayUnder18IsRefusedExactly18Accepted() throws Exception {
        register("female");
        tap(R.id.btn_my_profile);
        tabUntil(MyProfileFragment.class);
        // The date exactly 18 years before today: born on it, the user is 18 today.
        Calendar limit = Calendar.getInstance();
        limit.add(Calendar.YEAR, -18);

        tap(R.id.pane_birthday);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // One day later means one day short of 18, which is refused and leaves the field empty.
        picker.updateDate(limit.get(Calendar.YEAR), limit.get(Calendar.MONTH), limit.get(Calendar.DAY_OF_MONTH) + 1);
        press(picker, DatePickerDialog.BUTTON_POSITIVE);
        assertEquals("18歳未満の方はご利用になれません", message());
        assertEquals("", text(R.id.txt_birthday));
        ok();

        tap(R.id.pane_birthday);
        picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(limit.get(Calendar.YEAR), limit.get(Calendar.MONTH), limit.get(Calendar.DAY_OF_MONTH));
        press(picker, DatePickerDialog.BUTTON_POSITIVE);
        // Calendar.MONTH counts from 0, so one is added for the text.
        assertEquals(String.format("%04d-%02d-%02d", limit.get(Calendar.YEAR), limit.get(Calendar.MONTH) + 1,
                limit.get(Calendar.DAY_OF_MONTH)), text(R.id.txt_birthday));
        assertTrue(shadowOf(picker).hasBeenDismissed());
    }
}
