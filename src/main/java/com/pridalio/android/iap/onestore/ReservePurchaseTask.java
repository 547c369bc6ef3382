/*
 * Requests a purchase reservation from the client for one product and one user, and returns the
 * reservation the client gives back. The request carries the product ID and product sequence from
 * the details, along with the optional developer payload and the extras. A progress entry is
 * written under RESERVE_PURCHASE before the request. On failure, an entry with the result and the
 * product details is written before the exception is rethrown. LaunchPurchaseFlowTask runs this
 * between fetching details and opening the purchase screen.
 */
package com.pridalio.android.iap.onestore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.iap.IapException;
import com.pridalio.android.iap.IapLogger;
import com.pridalio.android.iap.ProductDetails;
import com.pridalio.android.iap.Purchase;
import com.pridalio.android.iap.IapReservation;
import com.pridalio.android.iap.PurchaseTask;

import java.util.Map;

class ReservePurchaseTask implements PurchaseTask<IapReservation> {

    private final OneStoreClient service;

    private final ProductDetails productDetails;

    /**
     * May be null; it is passed to the client unchanged.
     */
    private final String developerPayload;

    private final Map<String, String> extras;

    private final String userId;

    ReservePurchaseTask(
            @NonNull OneStoreClient service,
            @NonNull ProductDetails productDetails, @NonNull String userId,
            @Nullable String developerPayload, @NonNull Map<String, String> extras) {
        this.service = service;
        this.productDetails = productDetails;
        this.userId = userId;
        this.developerPayload = developerPayload;
        this.extras = extras;
    }

    @NonNull
    @Override
    public IapReservation execute() throws IapException {
        IapLogger.debug("ReservePurchaseTask",
                "Execute the purchase reservation task."
                        + "\nproductDetails: " + productDetails
                        + "\nuserId: " + userId);

        logProgress("Reserve purchase flow(" + productDetails.getProductId() + ").");
        // The helper receives the fields as parameters, so it uses the same values that were set
        // in the constructor.
        return reservePurchase(productDetails, userId, developerPayload, extras);
    }

    @NonNull
    private IapReservation reservePurchase(@NonNull ProductDetails productDetails,
                                         @NonNull String userId, @Nullable String developerPayload,
                                         @NonNull Map<String, String> extras)
            throws IapException {
        try {
            // Only IapException is intercepted; any other exception passes through without a log
            // entry.
            return service.reservePurchase(productDetails.getProductId(), productDetails.getProductSeq(),
                    userId, developerPayload, extras);
        } catch (IapException e) {
            // Logs the failure with the product details as the purchase record, then rethrows the
            // same exception.
            logFailure(e, productDetails);
            throw e;
        }
    }

    private void logProgress(@NonNull String message) {
        // Progress entries carry the user ID but no purchase record.
        PurchaseLogger.log(service, "RESERVE_PURCHASE", message, userId);
    }

    private void logFailure(@NonNull IapException e, @NonNull Purchase purchase) {
        PurchaseLogger.log(service, "RESERVE_PURCHASE", e.getMessage(), userId, e.getResult(), purchase);
    }

}
