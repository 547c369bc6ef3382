/*
 * Builds one text line from the operation, the client's app key, the message, the user, the result
 * code and the purchase's string form. The line is logged as an error when the result is a failure
 * and as info otherwise. The shorter overloads pass a null result, so their lines always log at
 * info level.
 */
package com.pridalio.android.iap.onestore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.iap.IapLogger;
import com.pridalio.android.iap.IapResult;
import com.pridalio.android.iap.onestore.client.api.PurchaseData;

/**
 * Writes one log line per purchase event: the operation, the message, the user, the result code
 * and the product or purchase.
 */
final class PurchaseLogger {

    private PurchaseLogger() { /* do nothing. */ }

    static void log(@NonNull OneStoreClient service, @NonNull String operation,
                    @Nullable String message, @Nullable String userId) {
        log(service, operation, message, userId, null, null);
    }

    static void log(@NonNull OneStoreClient service, @NonNull String operation,
                    @Nullable String message, @Nullable String userId,
                    @Nullable PurchaseData purchase) {
        log(service, operation, message, userId, null, purchase);
    }

    /**
     * @param purchase the product or the store's purchase the event concerns
     */
    static void log(@NonNull OneStoreClient service, @NonNull String operation,
                    @Nullable String message, @Nullable String userId,
                    @Nullable IapResult result, @Nullable Object purchase) {
        // Nulls print as the word null; for example, a null result gives "result: null". The
        // purchase is shown through its toString.
        final String line = operation + " (" + service.getAppKey() + "): " + message
                + " [userId: " + userId
                + ", result: " + (result != null ? result.getCode() : null)
                + ", purchase: " + purchase + "]";
        if (result != null && result.isFailure()) {
            IapLogger.error("PurchaseLogger", line);
        } else {
            IapLogger.info("PurchaseLogger", line);
        }
    }

}
