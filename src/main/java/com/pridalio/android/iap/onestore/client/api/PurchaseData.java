/*
 * Wraps the store's purchase JSON and reads each field from it on every call, so nothing is parsed
 * ahead of use.
 */
package com.pridalio.android.iap.onestore.client.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * A purchase as the store reports it.
 */
public class PurchaseData {

    private final JSONObject json;

    public PurchaseData(@NonNull JSONObject json) {
        this.json = json;
    }

    public String getOrderId() {
        // A missing key reads as an empty string here, unlike the developer payload below, which
        // gives null.
        return json.optString("orderId");
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    /**
     * The payload handed to the purchase flow, or null if there was none.
     */
    @Nullable
    public String getDeveloperPayload() {
        return json.optString("developerPayload", null);
    }

    @NonNull
    @Override
    public String toString() {
        // PurchaseLogger prints this form, the full JSON, as the purchase.
        return "PurchaseData: " + json;
    }

}
