/*
 * Carries the product ID, billing type and payload of one purchase-flow launch, filled through a
 * fluent builder; every field starts null and stays null unless its setter is called.
 */
package com.pridalio.android.iap.google.billing.api;

/**
 * A request to launch the store's purchase flow of one product.
 */
public class PurchaseFlowRequest {
    private String productId;
    private String type;
    private String payload;

    public static Builder builder() {
        return new Builder();
    }

    public String getProductId() {
        return productId;
    }

    /**
     * @return the billing type, "inapp" or "subs"
     */
    public String getType() {
        return type;
    }

    /**
     * @return the text the purchase flow carries to the purchase
     */
    public String getPayload() {
        return payload;
    }

    public static class Builder {
        /**
         * The builder writes straight into this one instance and build() returns it, so setter
         * calls made after build() change the request already handed out, and calling build()
         * twice yields the same object.
         */
        private final PurchaseFlowRequest request = new PurchaseFlowRequest();

        public Builder setProductId(final String productId) {
            request.productId = productId;
            return this;
        }

        public Builder setType(final String type) {
            request.type = type;
            return this;
        }

        public Builder setPayload(final String payload) {
            request.payload = payload;
            return this;
        }

        public PurchaseFlowRequest build() {
            return request;
        }
    }
}
