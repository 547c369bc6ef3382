/*
 * An immutable purchase request that only its builder makes. productId has no default and is null
 * if never set. developerPayload defaults to the empty string, so its @NonNull getter holds when
 * it is unset. extraParams defaults to an empty map.
 */
package com.pridalio.android.iap;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.Map;

/**
 * A request to purchase one product.
 *
 * <blockquote><pre>
 * PurchaseRequest request = PurchaseRequest.builder()
 *     .productId("product_id")
 *     .developerPayload("payload")
 *     .build();
 * </pre></blockquote>
 */
public class PurchaseRequest {


  private final String productId;
  private final String developerPayload;
  private final Map<String, String> extraParams;


  public String getProductId() {
    return productId;
  }

  @NonNull
  public String getDeveloperPayload() {
    return developerPayload;
  }

  @NonNull
  public Map<String, String> getExtraParams() {
    return extraParams;
  }


  private PurchaseRequest(final PurchaseRequestBuilder builder) {
    this.productId = builder.productId;
    this.developerPayload = builder.developerPayload;
    // The map is kept as the builder holds it, not copied, so later changes to a caller's map show
    // here. The default empty map cannot be changed.
    this.extraParams = builder.extraParams;
  }


  public static PurchaseRequestBuilder builder() {
    return new PurchaseRequestBuilder();
  }



  public static class PurchaseRequestBuilder {


    private String productId;
    private String developerPayload = "";
    private Map<String, String> extraParams = Collections.emptyMap();


    private PurchaseRequestBuilder() { /* do nothing. */ }


    public PurchaseRequestBuilder productId(final String productId) {
      this.productId = productId;
      return this;
    }

    public PurchaseRequestBuilder developerPayload(@NonNull final String developerPayload) {
      this.developerPayload = developerPayload;
      return this;
    }

    /**
     * @param extraParams extra fields sent with the payment reservation
     */
    public PurchaseRequestBuilder extraParams(@NonNull final Map<String, String> extraParams) {
      this.extraParams = extraParams;
      return this;
    }


    public PurchaseRequest build() {
      // Nothing is checked, so a request built without productId carries null.
      return new PurchaseRequest(this);
    }

  }

}
