/*
 * Runs one consume request: it asks GoogleIapProductManager to consume the purchase on the server
 * and passes the outcome to the request's listener on the main thread.
 */
package com.pridalio.android.iap.google;

import androidx.annotation.NonNull;

import com.pridalio.android.iap.ConsumePurchaseRequest;
import com.pridalio.android.iap.IapException;
import com.pridalio.android.iap.IapResult;

/**
 * Marks a purchase consumed on the IAP server and gives the result to the request's listener.
 */
class ConsumePurchaseTask implements Runnable {
    @NonNull
    private final GoogleIapProductManager productManager;
    @NonNull
    private final ConsumePurchaseRequest request;

    ConsumePurchaseTask(@NonNull final GoogleIapProductManager productManager,
                        @NonNull final ConsumePurchaseRequest request) {
        this.productManager = productManager;
        this.request = request;
    }

    @Override
    public void run() {
        // Starts as success and is replaced only when consumeOnServer throws IapException; other
        // exceptions are not caught here.
        IapResult result = IapResult.success();
        try {
            productManager.consumeOnServer(request.getPurchase());
        } catch (IapException e) {
            result = e.getResult();
        }
        // The lambda can only capture an effectively final local, so the final result is copied
        // here.
        final IapResult answer = result;
        GoogleIapService.runOnMainThread(() -> request.getListener().onConsumeFinished(answer));
    }
}
