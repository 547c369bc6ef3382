// Play Billing stand-in (the library is not served here): only what BillingManager calls.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;

/** A paid purchase the device's account owns. */
public class Purchase {

    final String sku;
    /** "inapp" or "subs". */
    final String type;
    private final String purchaseToken;
    private final String orderId;
    private final AccountIdentifiers accountIdentifiers;

    Purchase(String sku, String type, String purchaseToken, String orderId, String accountId) {
        this.sku = sku;
        this.type = type;
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
        this.accountIdentifiers = accountId != null ? new AccountIdentifiers(accountId) : null;
    }

    public ArrayList<String> getSkus() {
        return new ArrayList<>(Collections.singletonList(sku));
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }

    /** The purchase flow takes no developer payload, so a purchase has none. */
    public String getDeveloperPayload() {
        // Always empty here; the library reads the developerPayload field of the purchase's JSON.
        return "";
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return accountIdentifiers;
    }
}
