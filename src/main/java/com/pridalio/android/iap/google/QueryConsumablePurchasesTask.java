/*
 * Runnable that fetches a user's purchases from the IAP server and answers the listener once, on
 * the main thread. run checks the user ID, calls fetch, and turns any IapException into an error
 * result. Subclasses change only fetch, using the package-visible service and userId fields.
 */
package com.pridalio.android.iap.google;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.iap.IapException;
import com.pridalio.android.iap.IapResult;
import com.pridalio.android.iap.IapService;
import com.pridalio.android.iap.PurchaseResult;
import com.pridalio.android.util.StringUtils;

import java.util.List;

/**
 * Gives the user's unconsumed purchases on the IAP server to the listener.
 */
class QueryConsumablePurchasesTask implements Runnable {
    @NonNull
    final GoogleIapServiceImpl service;
    @Nullable
    final String userId;
    @NonNull
    private final IapService.PurchasesListener listener;

    QueryConsumablePurchasesTask(@NonNull final GoogleIapServiceImpl service,
                                 @Nullable final String userId,
                                 @NonNull final IapService.PurchasesListener listener) {
        this.service = service;
        this.userId = userId;
        this.listener = listener;
    }

    @NonNull
    List<PurchaseResult> fetch() throws IapException {
        return service.productManager.getUnconsumedProducts(userId);
    }

    @Override
    public void run() {
        IapResult result;
        List<PurchaseResult> purchases = null;
        try {
            if (StringUtils.isNullOrEmpty(userId)) {
                // A null or empty user ID fails with CODE_SERVICE_USER_NOT_SET before any server
                // call, and is logged like any other failure.
                throw new IapException(new IapResult(IapResult.CODE_SERVICE_USER_NOT_SET));
            }
            purchases = fetch();
            result = IapResult.success();
        } catch (IapException e) {
            EventReporter.report(service.productManager, "QUERY_PURCHASES", e.getMessage(), userId,
                    e.getResult());
            result = e.getResult();
        }
        // Final copies for the lambda; on failure the listener gets the error result and a null
        // list.
        final IapResult answer = result;
        final List<PurchaseResult> answerPurchases = purchases;
        GoogleIapService.runOnMainThread(
                () -> listener.onPurchasesResponse(answer, answerPurchases));
    }
}
