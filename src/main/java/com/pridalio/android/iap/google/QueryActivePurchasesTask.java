/*
 * Variant of QueryConsumablePurchasesTask that replaces only fetch, asking getProductList for the
 * user's active subscriptions; the inherited run keeps the user-ID check, the error reporting and
 * the main-thread delivery.
 */
package com.pridalio.android.iap.google;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.iap.IapException;
import com.pridalio.android.iap.IapService;
import com.pridalio.android.iap.PurchaseResult;

import java.util.List;

/**
 * Gives the user's active subscriptions on the IAP server to the listener.
 */
class QueryActivePurchasesTask extends QueryConsumablePurchasesTask {

    QueryActivePurchasesTask(@NonNull final GoogleIapServiceImpl service,
                             @Nullable final String userId,
                             @NonNull final IapService.PurchasesListener listener) {
        super(service, userId, listener);
    }

    @NonNull
    @Override
    List<PurchaseResult> fetch() throws IapException {
        return service.productManager.getProductList(userId);
    }
}
