/*
 * Formats one log line per event of the Google service and writes it through IapLogger. The two
 * shorter overloads call the full one with null for the missing result and subject. The store code
 * comes from the product manager.
 */
package com.pridalio.android.iap.google;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.iap.IapLogger;
import com.pridalio.android.iap.IapResult;

/**
 * Writes one log line per event of the Google service: the operation, message, user, result code
 * and the product or purchase it concerns.
 */
final class EventReporter {
    private static final String TAG = "GoogleIapEvent";

    private EventReporter() { /* do nothing. */ }

    static void report(@NonNull final GoogleIapProductManager productManager,
                       @NonNull final String operation, final String message,
                       @Nullable final String userId) {
        report(productManager, operation, message, userId, null, null);
    }

    static void report(@NonNull final GoogleIapProductManager productManager,
                       @NonNull final String operation, final String message,
                       @Nullable final String userId, @Nullable final IapResult result) {
        report(productManager, operation, message, userId, result, null);
    }

    /**
     * @param subject the product or purchase the event concerns, or {@code null}
     */
    static void report(@NonNull final GoogleIapProductManager productManager,
                       @NonNull final String operation, final String message,
                       @Nullable final String userId, @Nullable final IapResult result,
                       @Nullable final Object subject) {
        // For example, store code GG, operation "consume", message "done", user "u1", a result
        // with code 3 and no subject give "GG consume: done (user: u1, code: 3)". A null user
        // prints as "user: null", and a null result or subject leaves its part out.
        final String line = productManager.getStoreCode() + " " + operation + ": " + message
                + " (user: " + userId
                + (result != null ? ", code: " + result.getCode() : "")
                + (subject != null ? ", " + subject : "") + ")";
        // Only a failed result logs at error level; success and a missing result log at info.
        if (result != null && result.isFailure()) {
            IapLogger.error(TAG, line);
        } else {
            IapLogger.info(TAG, line);
        }
    }
}
