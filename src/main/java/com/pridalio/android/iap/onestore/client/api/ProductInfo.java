/*
 * Reads a product's display fields from a store JSON object once, at construction, and keeps them
 * unchanged afterwards.
 */
package com.pridalio.android.iap.onestore.client.api;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * The store's details of a product: title, description and price.
 */
public class ProductInfo {

    private final String title;

    private final String description;

    /**
     * The price as the store shows it.
     */
    private final String price;

    /**
     * The price in millionths of the currency unit; for example, 1,200 is 1200000000.
     */
    private final long priceAmountMicros;

    private final String priceCurrencyCode;

    public ProductInfo(@NonNull JSONObject json) {
        // The opt readers never throw on a missing key: text becomes an empty string and
        // priceAmountMicros becomes 0, so a partial object still builds.
        title = json.optString("title");
        description = json.optString("description");
        price = json.optString("price");
        priceAmountMicros = json.optLong("priceAmountMicros");
        priceCurrencyCode = json.optString("priceCurrencyCode");
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

}
