/*
 * Read from the result object of a reservation response; the package-private constructor throws
 * JSONException when paymentSeq or accessToken is missing, which MobillApi reports as code 9999.
 */
package com.pridalio.android.iap.mobill;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A reserved payment: its sequence and the access token that registers it.
 */
public class MobillPaymentResult {

  private final String paymentSeq;
  private final String accessToken;

  MobillPaymentResult(JSONObject json) throws JSONException {
    paymentSeq = json.getString("paymentSeq");
    accessToken = json.getString("accessToken");
  }

  public String getPaymentSeq() {
    return paymentSeq;
  }

  public String getAccessToken() {
    return accessToken;
  }
}
