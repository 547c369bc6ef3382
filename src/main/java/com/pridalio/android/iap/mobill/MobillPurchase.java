/*
 * Read from a verification, consumption or purchase list result; all nine keys are required, so a
 * purchase lacking any of them fails the whole call with code 9999.
 */
package com.pridalio.android.iap.mobill;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase verified by the IAP server.
 */
public class MobillPurchase {

  private final String paymentSeq;
  private final String paymentId;
  private final String productId;
  private final String productType;
  private final String userId;
  private final float price;
  private final String priceCurrencyCode;
  private final String purchaseToken;
  private final long purchaseTime;

  MobillPurchase(JSONObject json) throws JSONException {
    paymentSeq = json.getString("paymentSeq");
    paymentId = json.getString("paymentId");
    productId = json.getString("productId");
    productType = json.getString("productType");
    userId = json.getString("userId");
    // The JSON number is read as a double and narrowed to float, so amounts with many digits lose
    // precision, e.g. 1234567.89 comes back as 1234567.9.
    price = (float) json.getDouble("price");
    priceCurrencyCode = json.getString("priceCurrencyCode");
    purchaseToken = json.getString("purchaseToken");
    // A numeric string is accepted by getLong, while a missing key throws.
    purchaseTime = json.getLong("purchaseTime");
  }

  public String getPaymentSeq() {
    return paymentSeq;
  }

  /**
   * The store's order ID.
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

  /**
   * Milliseconds since the epoch.
   */
  public long getPurchaseTime() {
    return purchaseTime;
  }
}
