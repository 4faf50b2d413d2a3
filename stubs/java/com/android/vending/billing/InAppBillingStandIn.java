// Stand-in for the Google Play in-app billing service behind IInAppBillingService (the AIDL interface
// comes from com.anjlab.android.iab.v3:library:1.0.44). In-app billing is a service that can't be had
// here, so it answers unpaid: no product details, no purchase made through it (getBuyIntent answers
// USER_CANCELED), and getPurchases lists only what a test recorded with recordPurchase(sku).
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class InAppBillingStandIn extends IInAppBillingService.Stub {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    private static final String ITEM_TYPE_INAPP = "inapp";

    private final List<String> purchasedSkus = new ArrayList<String>();

    /** For tests only: records an in-app purchase of sku, as if the user had paid for it. */
    public synchronized void recordPurchase(String sku) {
        if (!purchasedSkus.contains(sku)) {
            purchasedSkus.add(sku);
        }
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Reports billing as supported for any API version and item type, whereas Play answers
        // with an error code when it does not support the version or type asked for.
        return BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return canceled();
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        if (ITEM_TYPE_INAPP.equals(type)) {
            for (String sku : purchasedSkus) {
                items.add(sku);
                data.add(purchaseData(packageName, sku));
                // Each signature here is an empty string, whereas Play signs every purchase's data
                // with the app's license key.
                signatures.add("");
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        result.putStringArrayList("INAPP_DATA_SIGNATURE", signatures);
        // No continuation token is ever returned and the continuationToken argument is ignored, so
        // all recorded purchases come back in a single page.
        result.putString("INAPP_CONTINUATION_TOKEN", null);
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (String sku : purchasedSkus) {
            if (token(sku).equals(purchaseToken)) {
                purchasedSkus.remove(sku);
                return BILLING_RESPONSE_RESULT_OK;
            }
        }
        return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku,
                                            String type, String developerPayload) {
        return canceled();
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type,
                                          String developerPayload, Bundle extraParams) {
        return canceled();
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken,
                                     Bundle extraParams) {
        // Play's purchase history also lists purchases that were already consumed, but this answer
        // is the same as getPurchases, so a purchase removed by consumePurchase no longer shows
        // here.
        return getPurchases(apiVersion, packageName, type, continuationToken);
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return BILLING_RESPONSE_RESULT_OK;
    }

    private static Bundle canceled() {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_USER_CANCELED);
        return result;
    }

    private static String token(String sku) {
        // Play issues opaque purchase tokens, but here the token is built from the SKU, so
        // consumePurchase accepts only a token made this way for a recorded SKU.
        return "standin-" + sku;
    }

    private static String purchaseData(String packageName, String sku) {
        try {
            JSONObject json = new JSONObject();
            json.put("packageName", packageName);
            json.put("productId", sku);
            json.put("purchaseState", 0);
            json.put("purchaseToken", token(sku));
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
