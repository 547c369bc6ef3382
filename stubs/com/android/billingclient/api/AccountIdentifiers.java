// Play Billing stand-in (the library is not served here): only what BillingManager calls.
package com.android.billingclient.api;

/** The account ID the app gave the purchase flow. */
public class AccountIdentifiers {

    private final String obfuscatedAccountId;

    AccountIdentifiers(String obfuscatedAccountId) {
        this.obfuscatedAccountId = obfuscatedAccountId;
    }

    public String getObfuscatedAccountId() {
        return obfuscatedAccountId;
    }
}
