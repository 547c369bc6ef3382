/*
 * Runnable that starts a purchase through GoogleIapServiceImpl.launchPurchaseFlowInternal with the
 * request and user ID. An IapException thrown while starting is turned into a single failed
 * TaskResult and handed to PurchasesUpdatedTask.deliver, so the purchase listener hears of it the
 * same way as of a store update.
 */
package com.pridalio.android.iap.google;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.iap.IapException;
import com.pridalio.android.iap.PurchaseRequest;
import com.pridalio.android.iap.TaskResult;

import java.util.Collections;

/**
 * Launches the purchase flow of a request; a failure goes to the purchase listener.
 */
class LaunchPurchaseRequestTask implements Runnable {
    @NonNull
    private final GoogleIapServiceImpl service;
    private final Activity activity;
    @NonNull
    private final PurchaseRequest request;
    @Nullable
    private final String userId;

    LaunchPurchaseRequestTask(@NonNull final GoogleIapServiceImpl service, final Activity activity,
                              @NonNull final PurchaseRequest request,
                              @Nullable final String userId) {
        this.service = service;
        this.activity = activity;
        this.request = request;
        this.userId = userId;
    }

    @Override
    public void run() {
        try {
            service.launchPurchaseFlowInternal(activity, request, userId);
        } catch (IapException e) {
            // The listener gets a one-element list; nothing is delivered if the service has no
            // purchase listener.
            PurchasesUpdatedTask.deliver(service, Collections.singletonList(new TaskResult(e)));
        }
    }
}
