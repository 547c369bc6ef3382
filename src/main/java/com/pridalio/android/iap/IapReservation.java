package com.pridalio.android.iap;

import com.pridalio.android.util.Preconditions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 이 클래스는 구매 예약에 성공했을 때 돌려주는 데이터입니다.
 *
 * <p>
 * 사용 예:
 * <blockquote><pre>
 * IapReservation reservation = IapReservation.builder()
 *     .paymentSeq("payment_seq")
 *     .accessToken("access_token")
 *     .build();
 * </pre></blockquote>
 */
public class IapReservation {


  /**
   * 결제 시퀀스입니다.
   */
  private final String paymentSeq;
  /**
   * 액세스 토큰입니다.
   */
  private final String accessToken;


  /**
   * Entry point for building a reservation. build() refuses a null or empty payment sequence or
   * access token, so every instance holds both.
   */
  public static IapReservationBuilder builder() {
    return new IapReservationBuilder();
  }


  /**
   * 결제 시퀀스를 돌려줍니다.
   *
   * @return 결제 시퀀스
   */
  public String getPaymentSeq() {
    return paymentSeq;
  }


  /**
   * putOpt skips null values. build() guarantees both fields, so both keys always appear here.
   */
  public JSONObject toJson() throws JSONException {
    return new JSONObject()
        .putOpt("paymentSeq", paymentSeq)
        .putOpt("accessToken", accessToken);
  }


  /**
   * Prints the stack trace and returns null when JSON building fails. toString() then prints
   * "IapReservation: null".
   */
  public String toJsonString() {
    try {
      return toJson().toString(2);
    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    }
  }


  @Override
  public String toString() {
    return "IapReservation: " + toJsonString();
  }


  /**
   * Private so that instances only come from the builder, which has already validated both fields.
   */
  private IapReservation(String paymentSeq, String accessToken) {
    this.paymentSeq = paymentSeq;
    this.accessToken = accessToken;
  }



  public static class IapReservationBuilder {



    /**
     * 결제 시퀀스입니다.
     */
    private String paymentSeq;
    /**
     * 액세스 토큰입니다.
     */
    private String accessToken;


    /**
     * 액세스 토큰을 설정합니다.
     *
     * @param accessToken 액세스 토큰
     * @return {@link IapReservationBuilder}
     */
    public IapReservationBuilder accessToken(final String accessToken) {
      this.accessToken = accessToken;
      return this;
    }


    /**
     * 결제 시퀀스를 설정합니다.
     *
     * @param paymentSeq 결제 시퀀스
     * @return {@link IapReservationBuilder}
     */
    public IapReservationBuilder paymentSeq(final String paymentSeq) {
      this.paymentSeq = paymentSeq;
      return this;
    }


    private IapReservationBuilder() { /* do nothing. */ }



    /**
     * {@link IapReservation}를 생성합니다.
     *
     * @return {@link IapReservation}
     */
    public IapReservation build() {

      // The payment sequence is checked first, so when both values are missing its message is the
      // one reported.
      Preconditions.checkNotNullOrEmpty(paymentSeq, "Payment sequence cannot be null or empty.");
      Preconditions.checkNotNullOrEmpty(accessToken, "Access token cannot be null or empty.");

      return new IapReservation(paymentSeq, accessToken);
    }

  }

}
