// Play Billing stand-in (the library is not served here): only what BillingManager calls.
package com.android.billingclient.api;

import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/** The store's details of a product, read from the stand-ins' data file. */
public class SkuDetails {

    private final JSONObject product;

    SkuDetails(JSONObject product) {
        this.product = product;
    }

    /** "subs" for the subscription product types, else "inapp". */
    String getType() {
        // The library reads the type field instead.
        return product.optString("productType").endsWith("AUTO_RENEWABLE") ? "subs" : "inapp";
    }

    public String getSku() {
        return product.optString("productId");
    }

    public String getTitle() {
        return product.optString("title");
    }

    public String getDescription() {
        return product.optString("description");
    }

    /** The price as the store shows it, e.g. "\u20a91,200". */
    public String getPrice() {
        // This stub formats the price from micros in US style and throws on an unknown currency
        // code; the library returns the store's own price string.
        final Currency currency = Currency.getInstance(getPriceCurrencyCode());
        final NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(currency);
        format.setMinimumFractionDigits(currency.getDefaultFractionDigits());
        format.setMaximumFractionDigits(currency.getDefaultFractionDigits());
        return format.format(getPriceAmountMicros() / 1000000.0);
    }

    public long getPriceAmountMicros() {
        return product.optLong("priceAmountMicros");
    }

    public String getPriceCurrencyCode() {
        return product.optString("priceCurrencyCode");
    }

    public String getSubscriptionPeriod() {
        return product.optString("subscriptionPeriod");
    }

    public String getIntroductoryPrice() {
        return product.optString("introductoryPrice");
    }
}
