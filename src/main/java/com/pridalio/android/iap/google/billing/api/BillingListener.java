package com.pridalio.android.iap.google.billing.api;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * Receives the store's purchase updates.
 */
public interface BillingListener {
    /**
     * @param responseCode the billing response code of the update
     * @param purchases    the purchases it delivered, or {@code null}
     */
    void onPurchasesUpdated(int responseCode, @Nullable List<GooglePurchase> purchases);
}
