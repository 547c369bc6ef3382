/*
 * Runnable that reruns ReprocessPurchasesTask over the store's in-app and subscription purchases
 * for the given user, then hands any results to PurchasesUpdatedTask.deliver. An empty result list
 * is not delivered, so the purchase listener hears only when something was reprocessed; any
 * exception is logged and ends the task.
 */
package com.pridalio.android.iap.google;

import androidx.annotation.NonNull;

import com.pridalio.android.iap.IapLogger;
import com.pridalio.android.iap.TaskResult;

import java.util.List;

/**
 * Reprocesses the store's pending purchases for a newly registered user and gives the results to
 * the purchase listener.
 */
class RegisterUserTask implements Runnable {
    @NonNull
    private final GoogleIapServiceImpl service;
    @NonNull
    private final String userId;

    RegisterUserTask(@NonNull final GoogleIapServiceImpl service, @NonNull final String userId) {
        this.service = service;
        this.userId = userId;
    }

    @Override
    public void run() {
        try {
            final List<TaskResult> results = new ReprocessPurchasesTask(service.productManager,
                    new String[] {"inapp", "subs"}, userId).execute();
            if (!results.isEmpty()) {
                PurchasesUpdatedTask.deliver(service, results);
            }
        } catch (Exception e) {
            // A failed store query ends the reprocessing; the next registration tries again.
            IapLogger.error("RegisterUserTask", "Failed to reprocess purchases: " + e);
        }
    }
}
