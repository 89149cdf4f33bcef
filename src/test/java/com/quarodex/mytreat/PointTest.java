/*
 * Walks from the more tab to the point screen, checks the balance and pack rows, and feeds a
 * purchase result in through the activity's result callback. The balance is then checked both on
 * screen and in the credits the server holds.
 */
package com.quarodex.mytreat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import org.ixvetec.common.AbstractMainActivity;
import org.ixvetec.common.Shared;
import org.junit.Test;

/** Points: balance, the store's SKUs, and a purchase reaching the server. */
public class PointTest extends AppHost {

    @Test
    public void buyingAPackAddsItsPoints() throws Exception {
        register("male");
        tap(R.id.btn_more);
        tabUntil(EtcFragment.class);
        ((ViewGroup) view(R.id.tableView0)).getChildAt(0).performClick();
        tabUntil(PointFragment.class);
        until(() -> text(R.id.txt_current_point).equals("0ポイント"));
        ViewGroup skus = (ViewGroup) view(R.id.sku_container);
        assertEquals(4, skus.getChildCount());
        assertEquals("100ポイント", ((TextView) skus.getChildAt(1).findViewById(R.id.txt_name)).getText().toString());
        assertEquals("¥350", ((TextView) skus.getChildAt(2).findViewById(R.id.txt_price)).getText().toString());

        skus.getChildAt(1).performClick();
        // Hands the activity the result a finished buy request would return, with the purchase
        // data that the billing fake makes for the tier100 SKU.
        shadowOf(Start.front).callOnActivityResult(AbstractMainActivity.REQUEST_BUY, Activity.RESULT_OK,
                Start.billing.purchase("tier100"));
        until(() -> text(R.id.txt_current_point).equals("100ポイント"));
        assertEquals("100ポイント", text(R.id.txt_current_point));
        // No in-app purchase is still owned once the points are added, so the purchase was
        // consumed.
        assertTrue(Start.billing.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
    }

    @Test
    public void ownedPurchaseIsRestoredWhenBillingConnects() throws Exception {
        // Bought before the app registers, so the purchase is already owned when billing connects.
        Start.billing.purchase("tier350");
        register("male");
        until(() -> false);
        // The server's credits reach 350 with no tap on the store.
        assertEquals(350, Shared.safe_get_int(call(me(), "credits"), "credits"));
    }
}
