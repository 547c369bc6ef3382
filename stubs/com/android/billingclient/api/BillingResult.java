// Play Billing stand-in (the library is not served here): only what BillingManager calls.
package com.android.billingclient.api;

/** The outcome of a billing call: its response code and a message for developers. */
public class BillingResult {

    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
