/*
 * Maps the BillingException's response code through ResponseCodeConverter and builds an
 * IapException from the resulting code and message, with the BillingException kept as its cause.
 */
package com.pridalio.android.iap.google.error;

import androidx.annotation.NonNull;

import com.pridalio.android.iap.IapException;
import com.pridalio.android.iap.IapResult;
import com.pridalio.android.iap.google.billing.BillingException;
import com.pridalio.android.iap.google.response.ResponseCodeConverter;

/**
 * Turns a failed billing call into an {@link IapException}.
 */
public final class BillingErrorConverter {

    private BillingErrorConverter() { /* do nothing. */ }

    @NonNull
    public static IapException convert(@NonNull final BillingException e) {
        final IapResult result = ResponseCodeConverter.fromResponseCode(e.getResponseCode());
        // An unrecognised response code such as 42 arrives here as CODE_UNKNOWN_ERROR with a
        // message naming 42.
        return new IapException(result.getCode(), result.getMessage(), e);
    }
}
