// Play Billing stand-in (the library is not served here): only what BillingManager calls.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);
}
