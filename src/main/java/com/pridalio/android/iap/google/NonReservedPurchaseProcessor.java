/*
 * Handles a store purchase whose payload is a NonReservedPurchasePayload, which supplies the user
 * ID, the price in micros and the currency code. process looks up the product on the IAP server,
 * reports a subscription directly or, for other products, requests payment and then reports the
 * purchase, and finally hands the result to consumeIfConsumable. consumeIfConsumable is shared
 * with ReservedPurchaseProcessor, so both kinds of purchase are consumed by the same rule.
 */
package com.pridalio.android.iap.google;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.pridalio.android.iap.IapException;
import com.pridalio.android.iap.Purchase;
import com.pridalio.android.iap.PurchaseResult;
import com.pridalio.android.iap.google.billing.api.GooglePurchase;

import java.util.Collections;

/**
 * Verifies a purchase made without a reservation on the IAP server, with the payload's user, price
 * and currency, then consumes a consumable on the store.
 */
class NonReservedPurchaseProcessor {
    @NonNull
    private final GoogleIapProductManager productManager;
    @NonNull
    private final GooglePurchase purchase;
    @NonNull
    private final NonReservedPurchasePayload payload;

    NonReservedPurchaseProcessor(@NonNull final GoogleIapProductManager productManager,
                                 @NonNull final GooglePurchase purchase,
                                 @NonNull final NonReservedPurchasePayload payload) {
        this.productManager = productManager;
        this.purchase = purchase;
        this.payload = payload;
    }

    /**
     * A subscription is reported as one; any other purchase gets its payment reserved first,
     * then is reported.
     */
    @WorkerThread
    @NonNull
    PurchaseResult process() throws IapException {
        final Purchase product = productManager.getProduct(purchase.getProductId(), false);
        final PurchaseResult result;
        // Both auto-renewable kinds are reported as subscriptions; every other product goes
        // through the payment request in the else branch.
        if (GoogleIapProductManager.isAutoRenewable(product)
                || GoogleIapProductManager.isConsumableAutoRenewable(product)) {
            result = productManager.reportSubscription(purchase,
                    GoogleIapProductManager.microsToPrice(payload.getPriceAmountMicros()),
                    payload.getPriceCurrencyCode(), payload.getUserId());
        } else {
            // requestPayment gets the micros as they are, while reportSubscription above gets them
            // converted by microsToPrice; if this call throws, the purchase is neither reported
            // nor consumed.
            productManager.requestPayment(purchase.getProductId(), payload.getPriceAmountMicros(),
                    payload.getPriceCurrencyCode(), payload.getUserId(), "",
                    Collections.emptyMap());
            result = productManager.reportPurchase(purchase, payload.getUserId());
        }
        // Reached only when the report returned normally, so a store purchase is consumed only
        // after the report succeeded.
        consumeIfConsumable(productManager, purchase, result);
        return result;
    }

    /**
     * Consumes the store purchase of a verified consumable, so that it can be bought again.
     */
    @WorkerThread
    static void consumeIfConsumable(@NonNull final GoogleIapProductManager productManager,
                                    @NonNull final GooglePurchase purchase,
                                    @NonNull final PurchaseResult result) throws IapException {
        // The literal is compared first, so a null product type simply does not match and nothing
        // is consumed.
        if ("CONSUMABLE".equals(result.getProductType())) {
            productManager.consumePurchase(purchase.getPurchaseToken());
        }
    }
}
