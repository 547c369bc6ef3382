/*
 * A checked exception that wraps an IapResult, so a failed step can be thrown and later turned
 * back into a result.
 */
package com.pridalio.android.iap;

import androidx.annotation.NonNull;

/**
 * A failure of an in-app purchase step, carrying its {@link IapResult}.
 */
public class IapException extends Exception {

  @NonNull
  private final IapResult result;


  public IapException(@NonNull final IapResult result) {
    // The message and cause come from the result, so getMessage and getCause match what the result
    // reports.
    super(result.getMessage(), result.getCause());
    this.result = result;
  }

  public IapException(final int code, final String message) {
    this(new IapResult(code, message));
  }

  public IapException(final int code, final String message, final Throwable cause) {
    this(new IapResult(code, message, cause));
  }


  @NonNull
  public IapResult getResult() {
    return result;
  }

}
