/*
 * Handles a store purchase that carries a ReservedPurchasePayload: it reports the purchase to the
 * IAP server for the payload's user, then consumes it when the result's product type is
 * CONSUMABLE, by the rule shared with NonReservedPurchaseProcessor. Unlike the non-reserved path,
 * no payment request is made here.
 */
package com.pridalio.android.iap.google;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.pridalio.android.iap.IapException;
import com.pridalio.android.iap.PurchaseResult;
import com.pridalio.android.iap.google.billing.api.GooglePurchase;

/**
 * Verifies a purchase of a reserved payment on the IAP server, for the payload's user, then
 * consumes a consumable on the store.
 */
class ReservedPurchaseProcessor {
    @NonNull
    private final GoogleIapProductManager productManager;
    @NonNull
    private final GooglePurchase purchase;
    @NonNull
    private final ReservedPurchasePayload payload;

    ReservedPurchaseProcessor(@NonNull final GoogleIapProductManager productManager,
                              @NonNull final GooglePurchase purchase,
                              @NonNull final ReservedPurchasePayload payload) {
        this.productManager = productManager;
        this.purchase = purchase;
        this.payload = payload;
    }

    @WorkerThread
    @NonNull
    PurchaseResult process() throws IapException {
        final PurchaseResult result = productManager.reportPurchase(purchase, payload.getUserId());
        // Runs only if the report returned normally; an IapException from either step propagates
        // to the caller.
        NonReservedPurchaseProcessor.consumeIfConsumable(productManager, purchase, result);
        return result;
    }
}
