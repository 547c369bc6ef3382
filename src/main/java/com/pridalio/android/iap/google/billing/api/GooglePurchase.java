/*
 * Holds one Google Play purchase as values set once in the constructor and only read afterwards:
 * the product ID and purchase token are required, while the order ID and both payloads may be
 * null.
 */
package com.pridalio.android.iap.google.billing.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A purchase of the Google Play store.
 */
public class GooglePurchase {
    @NonNull
    private final String productId;
    @NonNull
    private final String purchaseToken;
    @Nullable
    private final String orderId;
    @Nullable
    private final String payload;
    @Nullable
    private final String developerPayload;

    /**
     * @param payload          what the purchase flow carried (the obfuscated account ID)
     * @param developerPayload the developer payload of the purchase
     */
    public GooglePurchase(@NonNull final String productId, @NonNull final String purchaseToken,
                          @Nullable final String orderId, @Nullable final String payload,
                          @Nullable final String developerPayload) {
        // The @NonNull marks are not enforced here, so a null passed for productId or
        // purchaseToken is stored as is and returned by its getter.
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
        this.payload = payload;
        this.developerPayload = developerPayload;
    }

    @NonNull
    public String getProductId() {
        return productId;
    }

    @NonNull
    public String getPurchaseToken() {
        return purchaseToken;
    }

    @Nullable
    public String getOrderId() {
        return orderId;
    }

    @Nullable
    public String getPayload() {
        return payload;
    }

    @Nullable
    public String getDeveloperPayload() {
        return developerPayload;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints only the product ID and order ID, leaving out the purchase token and both
        // payloads; a null order ID appears as the text null.
        return "GooglePurchase{productId=" + productId + ", orderId=" + orderId + "}";
    }
}
