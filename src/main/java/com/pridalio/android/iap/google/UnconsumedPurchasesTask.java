/*
 * PurchaseTask that lists the user's unconsumed purchases held by the IAP server, wrapping each in
 * a success TaskResult. execute never throws an IapException: a failure is logged as an
 * UNCONSUMED_PURCHASES event and returned as a one-element list holding the error.
 */
package com.pridalio.android.iap.google;

import androidx.annotation.NonNull;

import com.pridalio.android.iap.IapException;
import com.pridalio.android.iap.IapResult;
import com.pridalio.android.iap.PurchaseResult;
import com.pridalio.android.iap.PurchaseTask;
import com.pridalio.android.iap.TaskResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The user's purchases that the IAP server holds unconsumed, each as a successful result; a
 * failed query gives one failed result.
 */
class UnconsumedPurchasesTask implements PurchaseTask<List<TaskResult>> {
    @NonNull
    private final GoogleIapProductManager productManager;
    @NonNull
    private final String userId;

    UnconsumedPurchasesTask(@NonNull final GoogleIapProductManager productManager,
                            @NonNull final String userId) {
        this.productManager = productManager;
        this.userId = userId;
    }

    @NonNull
    @Override
    public List<TaskResult> execute() {
        try {
            final List<TaskResult> results = new ArrayList<>();
            // No unconsumed purchases give an empty list, not a failure.
            for (PurchaseResult purchase : productManager.getUnconsumedProducts(userId)) {
                results.add(new TaskResult(IapResult.success(), purchase));
            }
            return results;
        } catch (IapException e) {
            EventReporter.report(productManager, "UNCONSUMED_PURCHASES", e.getMessage(), userId,
                    e.getResult());
            return Collections.singletonList(new TaskResult(e));
        }
    }
}
