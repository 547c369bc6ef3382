/*
 * Entry point of the Google Play in-app purchase service: newService builds the implementation
 * from a ServiceConfiguration, and the public query methods unpack a QueryRequest into the
 * package-private abstract methods that the implementation supplies. A purchases query branches on
 * the request's active flag, sending active ones to queryActivePurchases and the rest to
 * queryConsumablePurchases. runOnMainThread is the shared way the package hands results back to
 * listeners on the main thread.
 */
package com.pridalio.android.iap.google;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.pridalio.android.iap.IapService;
import com.pridalio.android.iap.ServiceConfiguration;

/**
 * The in-app purchase service of the Google Play store.
 */
public abstract class GoogleIapService implements IapService {

    /**
     * Makes the service of the configuration's app key, service zone and purchase listener.
     */
    @NonNull
    public static GoogleIapService newService(@NonNull final ServiceConfiguration configuration) {
        return new GoogleIapServiceImpl(configuration.getContext(), configuration.getAppKey(),
                configuration.getListener(), configuration.getServiceZone());
    }

    @Override
    public void queryProductDetails(@NonNull final Activity activity,
                                    @NonNull final QueryRequest request) {
        queryProductDetails(activity, request.getProductDetailsListener());
    }

    @Override
    public void queryPurchases(@NonNull final Activity activity,
                               @NonNull final QueryRequest request) {
        if (request.isActivePurchases()) {
            queryActivePurchases(activity, request.getPurchasesListener());
        } else {
            queryConsumablePurchases(activity, request.getPurchasesListener());
        }
    }

    abstract void queryProductDetails(Activity activity, ProductDetailsListener listener);

    abstract void queryConsumablePurchases(Activity activity, PurchasesListener listener);

    abstract void queryActivePurchases(Activity activity, PurchasesListener listener);

    /**
     * Calls a listener on the main thread.
     */
    static void runOnMainThread(@NonNull final Runnable call) {
        // Posting, rather than running the call directly, means it runs later even when the caller
        // is already on the main thread, so the caller always returns first.
        new Handler(Looper.getMainLooper()).post(call);
    }
}
