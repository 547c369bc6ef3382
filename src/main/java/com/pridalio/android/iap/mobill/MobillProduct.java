/*
 * Read from one element of the product list response; every key is required, and a missing one
 * throws JSONException, which MobillApi reports as code 9999.
 */
package com.pridalio.android.iap.mobill;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product registered on the IAP server.
 */
public class MobillProduct {

  private final String productId;
  private final long productSeq;
  private final String productType;
  private final boolean active;

  MobillProduct(JSONObject json) throws JSONException {
    productId = json.getString("productId");
    // OneStoreClient keys its product code map by this number's decimal form, e.g. 1001 becomes
    // the code "1001".
    productSeq = json.getLong("productSeq");
    productType = json.getString("productType");
    active = json.getBoolean("active");
  }

  public String getProductId() {
    return productId;
  }

  public long getProductSeq() {
    return productSeq;
  }

  /**
   * CONSUMABLE, AUTO_RENEWABLE or CONSUMABLE_AUTO_RENEWABLE.
   */
  public String getProductType() {
    return productType;
  }

  public boolean isActive() {
    return active;
  }
}
