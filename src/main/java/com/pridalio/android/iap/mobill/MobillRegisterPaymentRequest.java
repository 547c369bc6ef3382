/*
 * Sets the paymentSeq and accessToken keys of the inherited fields map, which
 * MobillApi.registerPayment posts; both values pair with a MobillPaymentResult's getters.
 */
package com.pridalio.android.iap.mobill;

/**
 * A request to register a reserved payment with the access token the reservation gave.
 */
public class MobillRegisterPaymentRequest extends MobillRequest {

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {

    /**
     * build() returns this instance, so later setter calls still change it.
     */
    private final MobillRegisterPaymentRequest request = new MobillRegisterPaymentRequest();

    public Builder setPaymentSeq(String paymentSeq) {
      request.fields.put("paymentSeq", paymentSeq);
      return this;
    }

    public Builder setAccessToken(String accessToken) {
      request.fields.put("accessToken", accessToken);
      return this;
    }

    public MobillRegisterPaymentRequest build() {
      return request;
    }
  }
}
