/*
 * Adapts the billing library's setup callback to the service's setup listener: the raw response
 * code is logged as a SETUP event and then converted by ResponseCodeConverter into an IapResult
 * for the listener.
 */
package com.pridalio.android.iap.google;

import androidx.annotation.NonNull;

import com.pridalio.android.iap.IapService;
import com.pridalio.android.iap.google.billing.BillingManager;
import com.pridalio.android.iap.google.response.ResponseCodeConverter;

/**
 * Reports the result of the billing setup to the setup listener as an {@code IapResult}.
 */
class InitializeCallback implements BillingManager.SetupListener {
    @NonNull
    private final GoogleIapProductManager productManager;
    @NonNull
    private final IapService.SetupListener listener;

    InitializeCallback(@NonNull final GoogleIapProductManager productManager,
                       @NonNull final IapService.SetupListener listener) {
        this.productManager = productManager;
        this.listener = listener;
    }

    @Override
    public void onSetupFinished(final int responseCode) {
        EventReporter.report(productManager, "SETUP",
                "Billing setup finished(responseCode: " + responseCode + ").", null);
        // Reporting comes first, so the event is recorded even if the listener throws.
        listener.onSetupFinished(ResponseCodeConverter.fromResponseCode(responseCode));
    }
}
