/*
 * Gathers product, purchase token, order ID, price, currency, user and country under fixed keys of
 * the inherited fields map for MobillApi.reportSubscription, which adds the sandbox flag.
 */
package com.pridalio.android.iap.mobill;

/**
 * A request to verify a store subscription purchase, which has no reserved payment.
 */
public class MobillSubscriptionRequest extends MobillRequest {

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {

    /**
     * Setters write into this single instance; a repeated setter replaces its key's value and
     * build() returns the same object.
     */
    private final MobillSubscriptionRequest request = new MobillSubscriptionRequest();

    public Builder setProductId(String productId) {
      request.fields.put("productId", productId);
      return this;
    }

    public Builder setPurchaseToken(String purchaseToken) {
      request.fields.put("purchaseToken", purchaseToken);
      return this;
    }

    public Builder setOrderId(String orderId) {
      request.fields.put("orderId", orderId);
      return this;
    }

    public Builder setPrice(float price) {
      // Kept as a Float, so the body carries a JSON number; e.g. 9.99f is sent as 9.99.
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

    public MobillSubscriptionRequest build() {
      return request;
    }
  }
}
