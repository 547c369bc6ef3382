/*
 * Wraps a Play Billing library SkuDetails and passes each read straight through to it, renaming
 * only the SKU as the product ID; nothing is cached or converted here.
 */
package com.pridalio.android.iap.google.billing.api;

import androidx.annotation.NonNull;

/**
 * The Google Play store's details of a product.
 */
public class SkuDetails {
    @NonNull
    private final com.android.billingclient.api.SkuDetails details;

    public SkuDetails(@NonNull final com.android.billingclient.api.SkuDetails details) {
        this.details = details;
    }

    public String getProductId() {
        return details.getSku();
    }

    public String getTitle() {
        return details.getTitle();
    }

    /**
     * @return the price as the store shows it
     */
    public String getPrice() {
        return details.getPrice();
    }

    /**
     * The price in millionths of the currency unit, so a price of 1.99 reads as 1990000.
     */
    public long getPriceAmountMicros() {
        return details.getPriceAmountMicros();
    }

    public String getPriceCurrencyCode() {
        return details.getPriceCurrencyCode();
    }

    public String getDescription() {
        return details.getDescription();
    }

    public String getSubscriptionPeriod() {
        return details.getSubscriptionPeriod();
    }

    public String getIntroductoryPrice() {
        return details.getIntroductoryPrice();
    }
}
