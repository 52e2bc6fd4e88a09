/*
 * Parses Google Play's purchase JSON into the fields the helper uses, and keeps the raw string
 * with its signature for later checks. Missing fields become empty strings through optString; only
 * input that isn't JSON throws JSONException.
 */
package com.albevio.billingin.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase as Google Play reports it: its purchase data (JSON) and that data's
 * signature.
 */
public class Purchase {
    /**
     * Package-private: Inventory keys on mSku, and consumeAsync sends mToken.
     */
    final String mSku;
    final String mToken;
    private final String mDeveloperPayload;
    private final String mOriginalJson;
    private final String mSignature;

    Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
        mDeveloperPayload = o.optString("developerPayload");
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
