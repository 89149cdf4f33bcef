/*
 * Plain stand-in for the store's in-app billing service behind IInAppBillingService. It answers
 * unpaid: details for the SKUs asked, no owned purchases, and a buy intent that completes nothing
 * by itself. Only a test's own call to purchase() makes a purchase, owned until consumed.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers billing calls from memory: purchase(sku) records order-n and token-n for its nth call,
 * getPurchases lists those records in purchase order, and consumePurchase removes one by token or
 * returns 8 when unknown.
 */
public final class StoreBillingService extends IInAppBillingService.Stub {
    private static final int OK = 0, UNAVAILABLE = 3;

    private final Context context;
    private final Map<String, String> owned = new LinkedHashMap<>();
    private int orders;

    public StoreBillingService(Context context) {
        this.context = context;
    }

    /** The purchase flow's result for sku, as the store hands it back to the app. */
    public Intent purchase(String sku) throws JSONException {
        orders++;
        String token = "token-" + orders;
        String data = new JSONObject().put("orderId", "order-" + orders).put("packageName", context.getPackageName())
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("purchaseToken", token).toString();
        owned.put(token, data);
        return new Intent().putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", "unsigned");
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
            // "tier350" gives price "¥350" and "350ポイント", not the store's own listing.
            String amount = sku.replaceAll("\\D", "");
            details.add(new JSONObject(Map.of("productId", sku, "type", type, "price", "¥" + amount,
                    "title", sku, "description", amount + "ポイント")).toString());
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", OK);
        // Unlike the store's, this buy intent wraps an empty Intent and opens no purchase screen.
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", OK);
        // Left empty even with owned data, unlike the store, which lists each owned SKU.
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned.values()));
        ArrayList<String> signatures = new ArrayList<>();
        for (int i = 0; i < owned.size(); i++) {
            signatures.add("unsigned");
        }
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? OK : 8;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku,
            String type, String developerPayload) {
        return unavailable();
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type,
            String developerPayload, Bundle extraParams) {
        return unavailable();
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken,
            Bundle extraParams) {
        return unavailable();
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return UNAVAILABLE;
    }

    private static Bundle unavailable() {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", UNAVAILABLE);
        return result;
    }
}
