/*
 * Pins down the library helpers through which answers are read: how the safe_get family treats
 * missing, null and mismatched values, translation through the strings file, query encoding,
 * trimming, and message dialogs closed with back.
 */
package com.quarodex.mytreat;

import static org.ixvetec.common.Shared.safe_get;
import static org.ixvetec.common.Shared.safe_get_array;
import static org.ixvetec.common.Shared.safe_get_bool;
import static org.ixvetec.common.Shared.safe_get_double;
import static org.ixvetec.common.Shared.safe_get_int;
import static org.ixvetec.common.Shared.safe_get_object;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.ixvetec.common.Shared;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The library's helpers that every job reads its answers through. */
public class SharedTest extends AppHost {

    @Test
    public void stringsFileTranslatesAndMissingKeyShowsItself() {
        // The environment is set from a fresh activity so that the strings file can be read.
        Shared.init_env(Robolectric.buildActivity(Activity.class).setup().get(), Define.APP_ID, Define.BUNDLE_ID);
        assertEquals("再試行", Shared.__("Retry"));
        // A key missing from the strings file comes back unchanged.
        assertEquals("未登録の文言", Shared.__("未登録の文言"));
    }

    @Test
    public void safeGetFamilyAnswersMissingAndOddValues() throws Exception {
        // One value of each awkward kind: null, numbers and booleans held as strings, a true
        // boolean and a mixed array.
        JSONObject o = new JSONObject("{\"n\":null,\"i\":\"12\",\"b0\":\"0\",\"b2\":2,\"bt\":true,\"d\":\"1.5\","
                + "\"mixed\":[{\"k\":1},3],\"s\":\"x\"}");
        // A JSON null, a missing key and a null object each give the empty string.
        assertEquals("", safe_get(o, "n"));
        assertEquals("", safe_get(o, "missing"));
        assertEquals("", safe_get(null, "s"));
        assertEquals(12, safe_get_int(o, "i"));
        assertEquals(0, safe_get_int(o, "missing"));
        // "1.5" is not cut down to 1: as an int it gives 0.
        assertEquals(0, safe_get_int(o, "d"));
        // "0" counts as false and 2 as true; a non-numeric string like "x" gives false.
        assertFalse(safe_get_bool(o, "b0"));
        assertTrue(safe_get_bool(o, "b2"));
        assertTrue(safe_get_bool(o, "bt"));
        assertFalse(safe_get_bool(o, "s"));
        assertEquals(1.5, safe_get_double(o, "d"), 0);
        // The array holds an object and a number, and the whole array comes back empty rather than
        // just its object.
        assertEquals(0, safe_get_array(o, "mixed").length);
        assertEquals(0, safe_get_object(o, "s").length());
        assertEquals(1, safe_get_object(new JSONArray("[{\"k\":1}]"), 0).length());
        // An index past the end gives an empty object.
        assertEquals(0, safe_get_object(new JSONArray("[]"), 3).length());
    }

    @Test
    public void aMessageClosedWithBackLetsTheNextOneShow() throws Exception {
        start();
        Shared.show_message("一");
        dialog().onBackPressed();
        // Lets the dismissal run before the next message is shown.
        shadowOf(Looper.getMainLooper()).idle();
        Shared.show_message("二");
        assertEquals("二", message());
    }

    @Test
    public void queryEncodesValuesAndSkipsNulls() {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("a", "x y");
        params.put("none", null);
        params.put("b", "&");
        // Spaces become %20, not +; the null-valued key is left out along with its name; & is
        // escaped.
        assertEquals("a=x%20y&b=%26", Shared.to_query(params));
    }

    @Test
    public void trimStripsIdeographicSpaces() {
        // U+3000, the ideographic space, is stripped at both ends like ASCII whitespace, while the
        // inner space stays.
        assertEquals("a b", Shared.trim("\u3000 a b\u3000\n"));
    }
}
