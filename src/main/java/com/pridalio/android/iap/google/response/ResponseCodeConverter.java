/*
 * Maps a Play Billing response code to an IapResult in one switch: known codes pass through
 * unchanged, the timeout code becomes a network error and anything else becomes an unknown error.
 */
package com.pridalio.android.iap.google.response;

import androidx.annotation.NonNull;

import com.pridalio.android.iap.IapResult;

/**
 * Turns Play Billing response codes into {@link IapResult} codes.
 */
public final class ResponseCodeConverter {

    private ResponseCodeConverter() { /* do nothing. */ }

    @NonNull
    public static IapResult fromResponseCode(final int responseCode) {
        switch (responseCode) {
            // FEATURE_NOT_SUPPORTED (-2) to ITEM_NOT_OWNED (8) keep their numbers as IapResult
            // codes.
            case -2:
            case -1:
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // Only the code is given, so the message is left to IapResult's one-argument
                // constructor.
                return new IapResult(responseCode);
            // SERVICE_TIMEOUT
            case -3:
                return new IapResult(IapResult.CODE_NETWORK_ERROR);
            default:
                // E.g. a code of 12 yields CODE_UNKNOWN_ERROR with the message Unknown billing
                // response code(12).
                return new IapResult(IapResult.CODE_UNKNOWN_ERROR,
                        "Unknown billing response code(" + responseCode + ").");
        }
    }
}
