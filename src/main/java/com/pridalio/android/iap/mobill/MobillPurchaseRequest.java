/*
 * Collects the product, user, purchase token and order ID under fixed keys of the inherited fields
 * map, which MobillApi.reportPurchase posts with the sandbox flag.
 */
package com.pridalio.android.iap.mobill;

/**
 * A request to verify a store purchase of a reserved payment.
 */
public class MobillPurchaseRequest extends MobillRequest {

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {

    /**
     * Each setter writes into this single request, so setting a key twice keeps the last value and
     * build() hands out the same object.
     */
    private final MobillPurchaseRequest request = new MobillPurchaseRequest();

    public Builder setProductId(String productId) {
      request.fields.put("productId", productId);
      return this;
    }

    public Builder setUserId(String userId) {
      request.fields.put("userId", userId);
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

    public MobillPurchaseRequest build() {
      return request;
    }
  }
}
