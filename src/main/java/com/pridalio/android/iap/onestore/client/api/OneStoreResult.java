/*
 * Maps the service's integer response codes to named constants, with ERROR catching every code
 * that is not listed.
 */
package com.pridalio.android.iap.onestore.client.api;

import androidx.annotation.NonNull;

/**
 * The response codes of the OneStore purchase service.
 */
public enum OneStoreResult {

    OK(0),
    USER_CANCELED(1),
    ITEM_UNAVAILABLE(2),
    ITEM_NOT_OWNED(3),
    NOT_LOGGED_IN(4),
    NEEDS_UPDATE(5),
    INVALID_REQUEST(6),
    /** Any code not listed above. */
    ERROR(-1);

    private final int responseCode;

    OneStoreResult(int responseCode) {
        this.responseCode = responseCode;
    }

    @NonNull
    public static OneStoreResult fromResponseCode(int responseCode) {
        // A linear scan of the constants; an unlisted code such as 7 ends at ERROR.
        for (OneStoreResult result : values()) {
            if (result.responseCode == responseCode) {
                return result;
            }
        }
        return ERROR;
    }

    public boolean isFailure() {
        // Every constant but OK counts as a failure, including USER_CANCELED.
        return this != OK;
    }

}
