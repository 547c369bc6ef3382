/*
 * Turns each OneStore result into the matching IapResult code. OK maps to IapResult.success(), and
 * every other case builds a new IapResult from its code.
 */
package com.pridalio.android.iap.onestore.result;

import androidx.annotation.NonNull;

import com.pridalio.android.iap.IapResult;
import com.pridalio.android.iap.onestore.client.api.OneStoreResult;

/**
 * Translates OneStore results into {@link IapResult} codes.
 */
public final class ResultMapper {

    private ResultMapper() { /* do nothing. */ }

    @NonNull
    public static IapResult toIapResult(@NonNull OneStoreResult result) {
        // Every constant has a branch, so the method never returns null.
        switch (result) {
            case OK:
                return IapResult.success();
            case USER_CANCELED:
                return new IapResult(IapResult.CODE_USER_CANCELED);
            case ITEM_UNAVAILABLE:
                return new IapResult(IapResult.CODE_PRODUCT_NOT_AVAILABLE);
            case ITEM_NOT_OWNED:
                return new IapResult(IapResult.CODE_ITEM_NOT_OWNED);
            case NOT_LOGGED_IN:
                return new IapResult(IapResult.CODE_ONESTORE_NOT_LOGGED_IN);
            case NEEDS_UPDATE:
                return new IapResult(IapResult.CODE_ONESTORE_NOT_UPDATED_OR_INSTALL);
            case INVALID_REQUEST:
                return new IapResult(IapResult.CODE_ONESTORE_INVALID_REQUEST);
            // Covers ERROR, which fromResponseCode gives for any unlisted code, so an unknown
            // store code such as 7 ends as CODE_UNKNOWN_ERROR.
            default:
                return new IapResult(IapResult.CODE_UNKNOWN_ERROR);
        }
    }

}
