/*
 * Wraps the caller's setup listener so that setup completion is logged, a failure is reported as a
 * "SETUP" event, the service is marked as set up and the user ID captured at startSetup is
 * registered, all before the caller's listener is notified with the same result.
 */
package com.pridalio.android.iap.google;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.iap.IapException;
import com.pridalio.android.iap.IapLogger;
import com.pridalio.android.iap.IapResult;
import com.pridalio.android.iap.IapService;
import com.pridalio.android.util.StringUtils;

/**
 * A setup listener that registers the user after the billing setup and forwards the result.
 */
class BillingSetupListener implements IapService.SetupListener {
    @NonNull
    final GoogleIapServiceImpl service;
    /**
     * ID captured when setup started; null or empty skips registration.
     */
    @Nullable
    final String userId;
    final IapService.SetupListener setupListener;

    BillingSetupListener(@NonNull final GoogleIapServiceImpl service,
                         @Nullable final String userId,
                         final IapService.SetupListener setupListener) {
        this.service = service;
        this.userId = userId;
        this.setupListener = setupListener;
    }

    @Override
    public void onSetupFinished(@NonNull final IapResult result) {
        if (result.isSuccess()) {
            IapLogger.info("GoogleIapService", "Billing setup was successful.");
        } else {
            IapLogger.error("GoogleIapService", "Failed to billing setup: " + result);
            IapException exception = new IapException(result);
            EventReporter.report(service.productManager, "SETUP", exception.getMessage(), userId,
                    exception.getResult());
        }
        // Set whether setup succeeded or failed, so later setUserId calls on the service register
        // new IDs directly.
        service.setupFinished = true;

        // Register the user if user id exists
        if (!StringUtils.isNullOrEmpty(userId)) {
            // Only queues a task on the service's executor, so the caller below may be notified
            // before registration completes.
            service.registerUser(userId);
        }

        // Notify the setup listener that the billing has been initialized
        setupListener.onSetupFinished(result);
    }
}
