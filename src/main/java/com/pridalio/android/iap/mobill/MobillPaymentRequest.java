/*
 * Builds the JSON fields of a payment reservation by writing each setter's value under a fixed key
 * of the inherited fields map, which MobillApi.requestPayment later posts.
 */
package com.pridalio.android.iap.mobill;

import java.util.Map;

/**
 * A request to reserve a payment.
 */
public class MobillPaymentRequest extends MobillRequest {

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {

    /**
     * Setters write into this one request, so a repeated setter overwrites its key and build()
     * returns the same object each time.
     */
    private final MobillPaymentRequest request = new MobillPaymentRequest();

    public Builder setProductId(String productId) {
      request.fields.put("productId", productId);
      return this;
    }

    public Builder setPrice(float price) {
      // Stored as a Float, so the server receives a JSON number such as 1200.0 rather than a
      // string.
      request.fields.put("price", price);
      return this;
    }

    public Builder setCurrencyCode(String currencyCode) {
      request.fields.put("currencyCode", currencyCode);
      return this;
    }

    public Builder setUserId(String userId) {
      request.fields.put("userId", userId);
      return this;
    }

    public Builder setCountryCode(String countryCode) {
      request.fields.put("countryCode", countryCode);
      return this;
    }

    public Builder setDeveloperPayload(String developerPayload) {
      request.fields.put("developerPayload", developerPayload);
      return this;
    }

    public Builder setExtras(Map<String, String> extras) {
      request.fields.put("extras", extras);
      return this;
    }

    public MobillPaymentRequest build() {
      return request;
    }
  }
}
