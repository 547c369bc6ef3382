/*
 * Runnable that handles a purchase update from the store: run executes UpdatePurchasesTask on the
 * current thread with the user ID, response code and purchases, then passes its results to
 * deliver. deliver is also used by LaunchPurchaseRequestTask and RegisterUserTask as the one route
 * to the service's purchase listener.
 */
package com.pridalio.android.iap.google;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.iap.IapService;
import com.pridalio.android.iap.TaskResult;
import com.pridalio.android.iap.google.billing.api.GooglePurchase;

import java.util.List;

/**
 * Verifies a purchase update of the store and gives the results to the purchase listener.
 */
class PurchasesUpdatedTask implements Runnable {
    @NonNull
    private final GoogleIapServiceImpl service;
    @Nullable
    private final String userId;
    private final int responseCode;
    @Nullable
    private final List<GooglePurchase> purchases;

    PurchasesUpdatedTask(@NonNull final GoogleIapServiceImpl service, @Nullable final String userId,
                         final int responseCode, @Nullable final List<GooglePurchase> purchases) {
        this.service = service;
        this.userId = userId;
        this.responseCode = responseCode;
        this.purchases = purchases;
    }

    @Override
    public void run() {
        deliver(service, new UpdatePurchasesTask(service.productManager, userId, responseCode,
                purchases).execute());
    }

    /**
     * Gives the results to the service's purchase listener, if it has one, on the main thread.
     */
    static void deliver(@NonNull final GoogleIapServiceImpl service,
                        @NonNull final List<TaskResult> results) {
        // Read once into a local, so the posted call uses the listener set at this moment; if none
        // is set, the results are dropped.
        final IapService.PurchaseListener listener = service.purchaseListener;
        if (listener != null) {
            GoogleIapService.runOnMainThread(() -> listener.onPurchasesUpdated(results));
        }
    }
}
