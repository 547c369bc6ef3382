/*
 * An immutable value for a registered product: ID, sequence, type and active state. ProductDetails
 * extends it, and ProductDetailsConverter makes it from MobillProduct.
 */
package com.pridalio.android.iap;

/**
 * A product as the IAP server registers it.
 */
public class Purchase {


  private final String productId;
  private final long productSeq;
  private final String type;
  private final boolean active;


  public Purchase(final String productId, final long productSeq, final String type,
                  final boolean active) {
    this.productId = productId;
    this.productSeq = productSeq;
    this.type = type;
    this.active = active;
  }


  public String getProductId() {
    return productId;
  }

  public long getProductSeq() {
    return productSeq;
  }

  /**
   * @return the product type, such as CONSUMABLE or AUTO_RENEWABLE
   */
  public String getType() {
    return type;
  }

  public boolean isActive() {
    return active;
  }


  @Override
  public String toString() {
    // There are no surrounding braces, so ProductDetails.toString can nest this text inside its
    // own.
    return "productId=" + productId + ", productSeq=" + productSeq + ", type=" + type
        + ", active=" + active;
  }

}
