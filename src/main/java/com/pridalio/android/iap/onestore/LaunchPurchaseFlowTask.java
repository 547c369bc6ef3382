/*
 * Launches a purchase in three steps that all go through the shared client. It fetches the product
 * details for the product ID and user, reserves a purchase with those details, the developer
 * payload and the extras, and then opens the purchase screen on the given activity. The
 * reservation has to come before the launch, because the launch needs the reservation's payment
 * sequence. Progress, and any failure during the launch step, are written to the purchase log
 * under the LAUNCH_PURCHASE operation.
 */
package com.pridalio.android.iap.onestore;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.iap.IapException;
import com.pridalio.android.iap.IapLogger;
import com.pridalio.android.iap.ProductDetails;
import com.pridalio.android.iap.Purchase;
import com.pridalio.android.iap.IapReservation;
import com.pridalio.android.iap.PurchaseTask;
import com.pridalio.android.util.StringUtils;

import java.util.Map;

class LaunchPurchaseFlowTask implements PurchaseTask<Void> {

    private final OneStoreClient service;

    /**
     * May be null; it is handed unchanged to the reservation step and is not used anywhere else
     * here.
     */
    @Nullable
    private final String developerPayload;

    @NonNull
    private final String productId;

    @NonNull
    private final String userId;

    private final Activity activity;

    /**
     * Extra key/value pairs that are forwarded only to the reservation request.
     */
    @NonNull
    private final Map<String, String> extras;

    LaunchPurchaseFlowTask(@NonNull Activity activity,
                           @NonNull OneStoreClient service, @NonNull String productId,
                           @NonNull String userId, @Nullable String developerPayload,
                           @NonNull Map<String, String> extras) {
        this.activity = activity;
        this.service = service;
        this.productId = productId;
        this.userId = userId;
        this.developerPayload = developerPayload;
        this.extras = extras;
    }

    /**
     * Returns null when the flow succeeds, since the result type is Void; every failure reaches
     * the caller as an exception from one of the steps.
     */
    @Nullable
    @Override
    public Void execute() throws IapException {

        IapLogger.debug("LaunchPurchaseFlowTask",
                "Execute the purchase flow launching task."
                        + "\nproductId: " + productId
                        + "\nuserId: " + userId
                        + "\ndeveloperPayload: " + developerPayload);

        logProgress("Launch purchase flow(" + productId + ").");

        // The details supply the product ID and the product sequence that the reservation sends,
        // and the same details object is passed to the launch.
        final ProductDetails productDetails = fetchProductDetails(productId, userId);

        // A null or empty user ID ends the flow with the unchecked IllegalArgumentException, not
        // an IapException, and no reservation is made.
        if (StringUtils.isNullOrEmpty(userId)) {
            throw new IllegalArgumentException("User ID cannot be null or empty.");
        }

        final IapReservation reservation
                = reservePurchase(productDetails, userId, developerPayload, extras);
        // The reservation's payment sequence becomes the reserveSeq argument of the launch call.
        launchPurchaseFlow(activity, productDetails, reservation.getPaymentSeq(), userId);

        IapLogger.info("LaunchPurchaseFlowTask", "Purchase flow launching was successful.");

        return null;
    }

    @NonNull
    private ProductDetails fetchProductDetails(
            @NonNull String productId, @NonNull String userId) {
        // Runs a FetchProductDetailsTask synchronously and returns its result directly, with no
        // logging of its own.
        return new FetchProductDetailsTask(service, productId, userId).execute();
    }

    @NonNull
    private IapReservation reservePurchase(@NonNull ProductDetails productDetails,
                                         @NonNull String userId, @Nullable String developerPayload,
                                         @NonNull Map<String, String> extras)
            throws IapException {
        return new ReservePurchaseTask(service, productDetails, userId, developerPayload, extras)
                .execute();
    }

    private void launchPurchaseFlow(@NonNull Activity activity,
                                    @NonNull ProductDetails productDetails,
                                    @NonNull String reserveSeq, @NonNull String userId)
            throws IapException {
        try {
            service.launchPurchaseFlow(activity, productDetails, reserveSeq, userId);
        } catch (IapException e) {
            // The product details are logged as the purchase record; this compiles only because
            // ProductDetails is a Purchase. The same exception is then rethrown, so the caller
            // sees the client's original result code.
            logFailure(e, productDetails);
            throw e;
        }
    }

    private void logProgress(@NonNull String message) {
        // Progress entries carry the operation, the message and the user ID, but no purchase
        // record.
        PurchaseLogger.log(service, "LAUNCH_PURCHASE", message, userId);
    }

    private void logFailure(@NonNull IapException e, @NonNull Purchase purchase) {
        PurchaseLogger.log(service, "LAUNCH_PURCHASE", e.getMessage(), this.userId, e.getResult(), purchase);
    }

}
