package com.pridalio.android.iap;

import android.content.Context;

import com.pridalio.android.ServiceZone;
import com.pridalio.android.util.Preconditions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 이 클래스는 TOAST In-App Purchase SDK를 위한 설정 정보 클래스입니다.<br>
 * {@link ToastIapConfiguration.ToastIapConfigurationBuilder} 를 통해서 구성할 수 있습니다.<br>
 */
public class ToastIapConfiguration {


  /**
   * 애플리케이션의 컨텍스트
   */
  private final Context context;
  /**
   * 사용자의 TOAST In-App Purchase 앱 키
   */
  private final String appKey;
  /**
   * 사용자에게 부여된 스토어코드
   */
  private final String storeCode;
  /**
   * 발급 신청한 TOAST In-App Purchase 인앱 서비스의 서비스 존
   */
  private final ServiceZone serviceZone;


  /**
   * TOAST In-App Purchase 앱 키를 돌려줍니다.
   *
   * @return TOAST In-App Purchase 전용 앱 키
   */
  public String getAppKey() {
    return appKey;
  }

  /**
   * 현재 인앱 결제 서비스의 애플리케이션 {@link Context}를 돌려줍니다.
   *
   * @return {@link Context}
   */
  public Context getContext() {
    return context;
  }

  /**
   * 서비스 존을 돌려줍니다.
   *
   * @return {@link ServiceZone}
   */
  public ServiceZone getServiceZone() {
    return serviceZone;
  }

  /**
   * 전달 받은 스토어 코드를 돌려줍니다.
   *
   * @return 사용자의 스토어 코드
   */
  public String getStoreCode() {
    return storeCode;
  }


  /**
   * build() rejects a null serviceZone, so getValue() cannot fail on it. The context is not
   * serialized.
   */
  public JSONObject toJson() throws JSONException {
    return new JSONObject()
        .putOpt("appKey", appKey)
        .putOpt("storeCode", storeCode)
        .putOpt("serviceZone", serviceZone.getValue());
  }


  /**
   * Prints the stack trace and returns null on JSONException. ToastIap.initialize() logs this
   * string, so the log may read "ToastIapConfiguration: null".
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
    return "ToastIapConfiguration: " + toJsonString();
  }


  /**
   * 생성자 (생성하려면 builder를 사용)
   *
   * @param context     애플리케이션의 {@link Context}
   * @param appKey      사용자의 TOAST App Key
   * @param storeCode   사용자의 스토어 코드
   * @param serviceZone TOAST In-App Purchase 사용자의 서비스 존
   */
  private ToastIapConfiguration(
      final Context context,
      final String appKey,
      final String storeCode,
      final ServiceZone serviceZone) {
    // Private so that every instance passes through the builder's checks.
    this.context = context;
    this.appKey = appKey;
    this.storeCode = storeCode;
    this.serviceZone = serviceZone;
  }


  /*****************************************************************
   * ToastIapConfiguration.Builder Class
   *****************************************************************/


  /**
   * {@link ToastIapConfiguration} 의 생성을 위한 Builder 클래스입니다.<br>
   */
  public static class ToastIapConfigurationBuilder {


    /**
     * 애플리케이션의 컨텍스트
     */
    private final Context context;
    /**
     * TOAST In-App Purchase 계정 생성 후 받은 App Key
     */
    private String appKey;
    /**
     * App Store(One Store, Google Play Store) 계정 생성 후 받은 Store Code
     */
    private String storeCode;
    /**
     * 서버의 리얼/개발 구분 - 기본값: ServiceZone.REAL
     */
    private ServiceZone serviceZone;


    /**
     * TOAST In-App Purchase appkey 를 설정합니다.
     *
     * @param appKey TOAST In-App Purchase 계정 생성 후 받은 appkey
     * @return {@link ToastIapConfigurationBuilder}
     */
    public ToastIapConfigurationBuilder appKey(final String appKey) {
      this.appKey = appKey;
      return this;
    }

    /**
     * TOAST In-App Purchase의 store code 를 설정합니다.
     *
     * @param storeCode 사용자의 스토어 코드
     * @return {@link ToastIapConfigurationBuilder}
     */
    public ToastIapConfigurationBuilder storeCode(final String storeCode) {
      this.storeCode = storeCode;
      return this;
    }


    /**
     * 생성자
     *
     * @param context 애플리케이션의 {@link Context}
     */
    private ToastIapConfigurationBuilder(final Context context) {
      // The service zone defaults to REAL, so callers may skip serviceZone(). The context can only
      // be set here and cannot be changed later.
      this.context = context;
      this.serviceZone = ServiceZone.REAL;
    }


    /**
     * TOAST In-App Purchase 인앱 서비스의 서비스 존 세팅입니다. 기본값은 {@link ServiceZone#REAL}입니다.
     *
     * @param serviceZone TOAST In-App Purchase 서비스의 서비스 존
     * @return {@link ToastIapConfigurationBuilder}
     */
    public ToastIapConfigurationBuilder serviceZone(final ServiceZone serviceZone) {
      // Passing null overrides the REAL default, and build() then rejects it.
      this.serviceZone = serviceZone;
      return this;
    }


    /**
     * {@link ToastIapConfiguration}객체를 생성합니다.
     * 다음값들을 주어야 합니다.
     * <ol>
     * <li>appKey</li>
     * <li>storeCode</li>
     * </ol>
     *
     * @return {@link ToastIapConfiguration}객체
     */
    public ToastIapConfiguration build() {
      // Checks run in this order: context, appKey, storeCode, serviceZone. The first one that
      // fails decides the message. appKey and storeCode must also be non-empty.
      Preconditions.checkNotNullOrEmpty(context, "Context cannot be null or empty.");
      Preconditions.checkNotNullOrEmpty(appKey, "App key cannot be null or empty.");
      Preconditions.checkNotNullOrEmpty(storeCode, "Store code cannot be null or empty.");
      Preconditions.checkNotNullOrEmpty(serviceZone, "Service zone cannot be null.");

      return new ToastIapConfiguration(context, appKey, storeCode, serviceZone);
    }

  }



  /**
   * {@link ToastIapConfigurationBuilder}의 생성자를 호출하여 새 객체를 생성합니다.
   *
   * @param context 애플리케이션의 {@link Context}
   * @return {@link ToastIapConfigurationBuilder}
   */
  public static ToastIapConfigurationBuilder builder(final Context context) {
    // The context is required up front, because the builder has no setter for it.
    return new ToastIapConfigurationBuilder(context);
  }

}
