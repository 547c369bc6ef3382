/*
 * Carries a numeric code alongside the message and cause, and getResult turns all three into an
 * IapResult for callers.
 */
package com.pridalio.android.iap.mobill;

import androidx.annotation.NonNull;

import com.pridalio.android.iap.IapResult;

/**
 * A failed IAP server call: the server's result code and message, or code 1 for a connection
 * failure and 9999 for a malformed response.
 */
public class MobillException extends Exception {

  private final int code;

  public MobillException(int code, String message) {
    this(code, message, null);
  }

  public MobillException(int code, String message, Throwable cause) {
    super(message, cause);
    this.code = code;
  }

  /**
   * The failure as a result whose code is the server's code.
   */
  @NonNull
  public IapResult getResult() {
    // The message is the server's resultMessage, which may be empty, or the text of the
    // IOException or JSONException.
    return new IapResult(code, getMessage(), getCause());
  }
}
