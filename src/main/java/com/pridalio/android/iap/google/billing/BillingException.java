/*
 * Checked exception carrying the Play Billing response code of a failed call, with the library's
 * debug message as its message.
 */
package com.pridalio.android.iap.google.billing;

/**
 * A billing call that the Play Billing Library answered with a failed response code.
 */
public class BillingException extends Exception {
    private final int responseCode;

    public BillingException(final int responseCode, final String message) {
        super(message);
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
