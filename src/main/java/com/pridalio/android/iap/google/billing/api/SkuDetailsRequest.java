/*
 * Carries the product IDs and billing type of one store details query, built fluently; the list is
 * stored by reference, so later changes to the caller's list show through getProductIds().
 */
package com.pridalio.android.iap.google.billing.api;

import java.util.List;

/**
 * A query of the store's details of products of one billing type.
 */
public class SkuDetailsRequest {
    private List<String> productIds;
    private String type;

    public static Builder builder() {
        return new Builder();
    }

    public List<String> getProductIds() {
        return productIds;
    }

    /**
     * @return the billing type, "inapp" or "subs"
     */
    public String getType() {
        return type;
    }

    public static class Builder {
        /**
         * build() returns this same instance, so setters called after build() still change the
         * built request.
         */
        private final SkuDetailsRequest request = new SkuDetailsRequest();

        public Builder setProductIds(final List<String> productIds) {
            request.productIds = productIds;
            return this;
        }

        public Builder setType(final String type) {
            request.type = type;
            return this;
        }

        public SkuDetailsRequest build() {
            return request;
        }
    }
}
