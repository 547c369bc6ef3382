package com.pridalio.android.iap.google;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 예약 구매에 있는 개발자 페이로드를 감싸기 위한 클래스입니다.
 */
class ReservedPurchasePayload extends PurchasePayload {

  /**
   * 페이로드가 속한 앱의 앱 키입니다.
   */
  private final String appKey;

  /**
   * 페이로드가 속한 구매 건의 결제 시퀀스입니다.
   */
  private final String paymentSeq;


  /**
   * 개발자 페이로드 파싱과 {@link ReservedPurchasePayload} 인스턴스 생성을 위한 생성자입니다.
   * 개발자 페이로드 형식은 JSON입니다.
   *
   * @param encodedPayload Base64 인코딩된 개발자 페이로드 문자열
   * @throws JSONException 주어진 개발자 페이로드 문자열이 유효한 JSON 포맷인 아닌 경우
   * @see PurchasePayload#PurchasePayload(JSONObject)
   */
  ReservedPurchasePayload(@NonNull final String encodedPayload) throws JSONException {
    // The Base64 text (NO_WRAP flag) is decoded to bytes, turned into a String with the default
    // charset, then parsed as JSON. Malformed Base64 raises IllegalArgumentException, which this
    // constructor does not convert to JSONException.
    this(new JSONObject(new String(Base64.decode(encodedPayload, Base64.NO_WRAP))));
  }


  /**
   * 개발자 페이로드 {@link JSONObject}를 직접 할당하고 적용하기 위한 생성자입니다.
   *
   * @param payload 개발자 페이로드 {@link JSONObject}
   * @throws JSONException 주어진 개발자 페이로드 문자열에 appKey와 paymentSeq 필드가 없는 경우
   * @see PurchasePayload#PurchasePayload(JSONObject)
   */
  ReservedPurchasePayload(@NonNull final JSONObject payload) throws JSONException {
    super(payload);
    // getString throws JSONException when a key is missing, so a payload lacking appKey or
    // paymentSeq is rejected. Base fields are read first by super(payload).
    appKey = payload.getString("appKey");
    paymentSeq = payload.getString("paymentSeq");
  }


  /**
   * 모든 필드를 설정하기 위한 생성자입니다.
   *
   * @param appKey   페이로드가 속한 앱의 앱 키
   * @param userId   페이로드가 속한 구매 건의 유저 ID
   * @param paymentSeq 페이로드가 속한 구매 건의 결제 시퀀스
   * @param extras   페이로드에 포함될 확장 필드
   */
  ReservedPurchasePayload(
      @NonNull final String appKey,
      @NonNull final String userId,
      @NonNull final String paymentSeq,
      @Nullable final String extras) {
    // No values are checked here. The @NonNull markers are annotations only.
    super(userId, extras);
    this.appKey = appKey;
    this.paymentSeq = paymentSeq;
  }


  @NonNull
  @Override
  protected JSONObject toJson() throws JSONException {
    // Adds both fields to the base JSON. putOpt leaves out a null value.
    return super.toJson()
        .putOpt("appKey", appKey)
        .putOpt("paymentSeq", paymentSeq);
  }



  /*****************************************************************
   * Getter Methods
   *****************************************************************/



  @NonNull
  public String getAppKey() {
    return appKey;
  }


  @NonNull
  public String getPaymentSeq() {
    return paymentSeq;
  }



  /*****************************************************************
   * Override Methods
   *****************************************************************/



  @NonNull
  @Override
  public String toString() {
    return "ReservedPurchasePayload: " + toJsonString();
  }

}
