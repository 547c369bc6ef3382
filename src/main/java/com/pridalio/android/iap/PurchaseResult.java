/*
 * An immutable record of one purchase as the IAP server reports it. ResultConverter builds it from
 * MobillPurchase, purchase queries and purchase updates return it, and ConsumePurchaseRequest
 * carries it back to be consumed. Apart from the float price and the long purchase time, every
 * field is a String.
 */
package com.pridalio.android.iap;

/**
 * A purchase as the IAP server keeps it.
 */
public class PurchaseResult {


  private final String paymentSeq;
  private final String paymentId;
  private final String productId;
  private final String productType;
  private final String userId;
  private final float price;
  private final String priceCurrencyCode;
  private final String purchaseToken;
  private final long purchaseTime;


  /**
   * Six of the nine parameters are Strings, so swapped arguments still compile. Callers must keep
   * this exact order.
   */
  public PurchaseResult(final String paymentSeq, final String paymentId, final String productId,
                        final String productType, final String userId, final float price,
                        final String priceCurrencyCode, final String purchaseToken,
                        final long purchaseTime) {
    this.paymentSeq = paymentSeq;
    this.paymentId = paymentId;
    this.productId = productId;
    this.productType = productType;
    this.userId = userId;
    this.price = price;
    this.priceCurrencyCode = priceCurrencyCode;
    this.purchaseToken = purchaseToken;
    this.purchaseTime = purchaseTime;
  }


  /**
   * @return the IAP server's payment sequence
   */
  public String getPaymentSeq() {
    return paymentSeq;
  }

  /**
   * @return the store's order ID
   */
  public String getPaymentId() {
    return paymentId;
  }

  public String getProductId() {
    return productId;
  }

  public String getProductType() {
    return productType;
  }

  public String getUserId() {
    return userId;
  }

  public float getPrice() {
    return price;
  }

  public String getPriceCurrencyCode() {
    return priceCurrencyCode;
  }

  public String getPurchaseToken() {
    return purchaseToken;
  }

  public long getPurchaseTime() {
    return purchaseTime;
  }


  @Override
  public String toString() {
    return "PurchaseResult{paymentSeq=" + paymentSeq + ", paymentId=" + paymentId
        + ", productId=" + productId + ", productType=" + productType + ", userId=" + userId
        + ", price=" + price + ", priceCurrencyCode=" + priceCurrencyCode
        + ", purchaseToken=" + purchaseToken + ", purchaseTime=" + purchaseTime + "}";
  }

}
