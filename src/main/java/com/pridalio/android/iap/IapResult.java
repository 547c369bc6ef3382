package com.pridalio.android.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 이 클래스는 인앱 결제의 동작 결과를 다루기 위한 클래스입니다.
 */
public class IapResult {


  /**
   * 성공했습니다.
   */
  public static final int CODE_SUCCESS = 0;
  /**
   * 사용자가 구매를 취소했습니다.
   */
  public static final int CODE_USER_CANCELED = 1;
  /**
   * 네트워크 에러입니다.<br>
   * 네트워크 연결이 끊겼을 때의 에러입니다.
   */
  public static final int CODE_NETWORK_ERROR = 2;
  /**
   * 지원되지 않는 인앱 결제 항목입니다.
   */
  public static final int CODE_FEATURE_NOT_SUPPORTED = 3;
  /**
   * 존재하지 않는 인앱 결제 상품입니다.
   */
  public static final int CODE_PRODUCT_NOT_AVAILABLE = 4;
  /**
   * 개발자 에러입니다.
   */
  public static final int CODE_DEVELOPER_ERROR = 5;
  /**
   * 알 수 없는 에러입니다.
   */
  public static final int CODE_UNKNOWN_ERROR = 6;
  /**
   * 구매 가능한 상태가 아닙니다.
   */
  public static final int CODE_ALREADY_OWNED = 7;
  /**
   * 소비/구매취소에 필요한 구매 번호가 존재하지 않습니다.
   */
  public static final int CODE_ITEM_NOT_OWNED = 8;
  /**
   * 서비스를 사용자 ID가 등록되지 않았습니다.
   */
  public static final int CODE_SERVICE_USER_NOT_SET = 9;
  /**
   * 앱 상태에 이상이 있습니다.
   */
  public static final int CODE_APP_NOT_ACTIVE = 101;
  /**
   * 네트워크 환경에 이상이 있습니다.
   */
  public static final int CODE_NO_NETWORK = 102;
  /**
   * 구매 영수증 검증에 실패했습니다.
   */
  public static final int CODE_INVALID_PURCHASE = 103;
  /**
   * 이미 소비 처리된 구매입니다.
   */
  public static final int CODE_ALREADY_CONSUMED = 104;
  /**
   * 이미 환불 처리된 구매입니다.
   */
  public static final int CODE_ALREADY_REFUNDED = 105;
  /**
   * 앱스토어(OneStore) 서비스에 로그인이 되있지 않습니다.
   */
  public static final int CODE_ONESTORE_NOT_LOGGED_IN = 301;
  /**
   * 앱스토어(OneStore) 서비스가 설치되어 있지 않거나 업데이트가 필요한 상태입니다.
   */
  public static final int CODE_ONESTORE_NOT_UPDATED_OR_INSTALL = 302;
  /**
   * 구매 과정에서 비정상적인 상태가 발생했습니다.
   */
  public static final int CODE_ONESTORE_INVALID_REQUEST = 303;
  /**
   * 구매 요청에 실패했습니다.
   */
  public static final int CODE_REDBEAN_PURCHASE_FAILURE = 304;
  /**
   * 레드빈(Mobill)에 로그인이 되었는지 확인할 필요가 있습니다.
   */
  public static final int CODE_REDBEAN_NOT_LOGGED_IN = 401;
  /**
   * 레드빈(Mobill) 서비스가 설치되어 있지 않거나 업데이트가 필요한 상태입니다.
   */
  public static final int CODE_REDBEAN_NOT_UPDATED_OR_INSTALL = 402;
  /**
   * 레드빈(Mobill) purchase API 콜백이 오지 않습니다.
   */
  public static final int CODE_REDBEAN_CALLBACK_NOT_ARRIVED = 405;
  /**
   * 레드빈(Mobill) 구매처리에 실패했습니다.
   */
  public static final int CODE_REDBEAN_PURCHASE_FAILED = 404;
  /**
   * 서비스가 연결되지 않았습니다.<br>
   * 최소한 한 번 이상 {@link ToastIap#initialize(ToastIapConfiguration)}의 호출이 필요합니다.
   */
  public static final int CODE_SERVICE_DISCONNECTED = -1;
  /**
   * 요청한 기능이 지원되지 않습니다.
   */
  public static final int CODE_FEATURE_NOT_SUPPORTED_ON_GOOGLE_IAP_V3 = -2;
  /**
   * 정의되지 않은 에러입니다.
   */
  public static final int CODE_UNKNOWN_ERROR_9999 = 9999;


  /**
   * In-App 요청으로 받은 결과 코드
   */
  private final int code;
  /**
   * In-App 요청으로 받은 결과 메시지
   */
  private final String message;
  /**
   * 발생한 예외
   */
  private final Throwable cause;


  /**
   * 생성자
   *
   * @param code 결과 코드
   */
  public IapResult(int code) {
    // The message comes from messageForCode. A code it does not list, such as 10, gets "Unknown
    // error.".
    this(code, messageForCode(code), null);
  }

  /**
   * 생성자
   *
   * @param code    결과 코드
   * @param message 결과 메시지
   */
  public IapResult(int code, String message) {
    this(code, message, null);
  }


  /**
   * 생성자 (전체)
   *
   * @param code    결과 코드
   * @param message 결과 메시지
   * @param cause   예외
   */
  public IapResult(int code, String message, Throwable cause) {
    // Nothing is validated here. message and cause may be null, and any int is accepted as a code.
    this.code = code;
    this.message = message;
    this.cause = cause;
  }


  /**
   * 결과가 성공인 {@link IapResult}를 생성합니다.
   *
   * @return {@link IapResult}
   */
  public static IapResult success() {
    // Same result as new IapResult(CODE_SUCCESS), with the message "Success.".
    return new IapResult(CODE_SUCCESS, messageForCode(CODE_SUCCESS));
  }

  /**
   * 결과가 성공인 {@link IapResult}를 생성합니다.
   *
   * @param message 결과 메시지
   * @return {@link IapResult}
   */
  public static IapResult success(String message) {
    return new IapResult(CODE_SUCCESS, message);
  }


  /**
   * 예외
   *
   * @return 예외
   */
  public Throwable getCause() {
    return cause;
  }

  /**
   * 결과 코드를 돌려줍니다.
   *
   * @return 결과 코드
   */
  public int getCode() {
    return code;
  }

  /**
   * 결과 메시지를 돌려줍니다.
   *
   * @return 결과 메시지
   */
  public String getMessage() {
    return message;
  }


  /**
   * 실패인지 알려줍니다.
   *
   * @return 실패 여부
   */
  public boolean isFailure() {
    // Every code other than CODE_SUCCESS counts as a failure, including the negative codes and
    // 9999.
    return !isSuccess();
  }

  /**
   * 성공인지 알려줍니다.
   *
   * @return 성공 여부
   */
  public boolean isSuccess() {
    return code == CODE_SUCCESS;
  }


  /**
   * code is always written. putOpt leaves out a null message or cause. The cause is stored as the
   * Throwable object itself, not as a nested JSON object.
   */
  public JSONObject toJson() throws JSONException {
    return new JSONObject()
        .putOpt("code", code)
        .putOpt("message", message)
        .putOpt("cause", cause);
  }


  /**
   * Prints the stack trace and returns null on JSONException, so toString() may show "IapResult:
   * null".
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
    return "IapResult: " + toJsonString();
  }


  /**
   * Maps each declared code to a fixed English message. Three different texts cover unknown cases.
   * CODE_UNKNOWN_ERROR (6) gives "Fatal error during the API action.", CODE_UNKNOWN_ERROR_9999
   * gives "Undefined error.", and any undeclared code falls to default and gets "Unknown error.".
   * A new code constant needs its own case here, or it silently reports "Unknown error.". Case
   * order does not matter because every label is a distinct constant.
   */
  public static String messageForCode(int resultCode) {
    String message;

    switch (resultCode) {
      case CODE_SUCCESS:
        message = "Success.";
        break;
      case CODE_USER_CANCELED:
        message = "User canceled.";
        break;
      case CODE_NETWORK_ERROR:
        message = "Network connection is down.";
        break;
      case CODE_FEATURE_NOT_SUPPORTED:
        message = "API version is not supported for the type requested.";
        break;
      case CODE_PRODUCT_NOT_AVAILABLE:
        message = "Requested product is not available.";
        break;
      case CODE_DEVELOPER_ERROR:
        message = "Developer error.";
        break;
      case CODE_UNKNOWN_ERROR:
        message = "Fatal error during the API action.";
        break;
      case CODE_ALREADY_OWNED:
        message = "Failure to purchase since product is already owned.";
        break;
      case CODE_ITEM_NOT_OWNED:
        message = "Failure to consume since product is not owned.";
        break;
      case CODE_SERVICE_USER_NOT_SET:
        message = "User ID is not registered.";
        break;
      case CODE_APP_NOT_ACTIVE:
        message = "App is not active.";
        break;
      case CODE_NO_NETWORK:
        message = "Network not connected.";
        break;
      case CODE_INVALID_PURCHASE:
        message = "Failure to verify purchase.";
        break;
      case CODE_ALREADY_CONSUMED:
        message = "Purchase already consumed.";
        break;
      case CODE_ALREADY_REFUNDED:
        message = "Purchase already refunded.";
        break;
      case CODE_ONESTORE_NOT_LOGGED_IN:
        message = "OneStore service is not logged in.";
        break;
      case CODE_ONESTORE_NOT_UPDATED_OR_INSTALL:
        message = "OneStore service is not updated or installed.";
        break;
      case CODE_ONESTORE_INVALID_REQUEST:
        message = "Abnormal purchase request.";
        break;
      case CODE_REDBEAN_NOT_LOGGED_IN:
        message = "Redbean service is not logged in.";
        break;
      case CODE_REDBEAN_NOT_UPDATED_OR_INSTALL:
        message = "Redbean service is not updated or installed.";
        break;
      case CODE_REDBEAN_CALLBACK_NOT_ARRIVED:
        message = "Redbean purchase callback not arrived.";
        break;
      case CODE_REDBEAN_PURCHASE_FAILED:
        message = "Redbean purchase failed.";
        break;
      case CODE_REDBEAN_PURCHASE_FAILURE:
        message = "Purchase request failed.";
        break;
      case CODE_SERVICE_DISCONNECTED:
        message = "Store service is not connected.";
        break;
      case CODE_FEATURE_NOT_SUPPORTED_ON_GOOGLE_IAP_V3:
        message = "Requested feature is not supported.";
        break;
      case CODE_UNKNOWN_ERROR_9999:
        message = "Undefined error.";
        break;
      default:
        message = "Unknown error.";
        break;
    }

    return message;
  }

}
