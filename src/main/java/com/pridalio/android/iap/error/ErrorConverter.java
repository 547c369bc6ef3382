/*
 * Turns a Mobill exception into the library's IapResult or IapException by mapping its numeric
 * result code onto an IapResult code. The message always comes from IapResult.messageForCode, and
 * the Mobill exception is kept as the cause.
 */
package com.pridalio.android.iap.error;

import androidx.annotation.NonNull;

import com.pridalio.android.iap.IapException;
import com.pridalio.android.iap.mobill.MobillException;
import com.pridalio.android.iap.IapResult;

public class ErrorConverter {

  @NonNull
  public static IapException toIapException(@NonNull final MobillException mobill) {
    return new IapException(toIapResult(mobill));
  }

  @NonNull
  public static IapResult toIapResult(@NonNull final MobillException mobill) {

    final int errorCode;
    // For example, a Mobill code of 1106 becomes CODE_INVALID_PURCHASE (103) with the message
    // "Failure to verify purchase.".
    final int mobillCode = mobill.getResult().getCode();

    switch (mobillCode) {

      case 0:
        errorCode = IapResult.CODE_SUCCESS;
        break;

      case 1:
        errorCode = IapResult.CODE_NO_NETWORK;
        break;

      case 8:
        errorCode = IapResult.CODE_APP_NOT_ACTIVE;
        break;

      case 9:
      case 1100:
        errorCode = IapResult.CODE_DEVELOPER_ERROR;
        break;

      case 1106:
      case 1119:
        errorCode = IapResult.CODE_INVALID_PURCHASE;
        break;

      case 5024:
        errorCode = IapResult.CODE_ALREADY_CONSUMED;
        break;

      case 5025:
        errorCode = IapResult.CODE_ALREADY_REFUNDED;
        break;

      case 5042:
        errorCode = IapResult.CODE_REDBEAN_CALLBACK_NOT_ARRIVED;
        break;

      // Any Mobill code not listed becomes CODE_UNKNOWN_ERROR (6), not CODE_UNKNOWN_ERROR_9999.
      default:
        errorCode = IapResult.CODE_UNKNOWN_ERROR;
        break;
    }

    final String message = IapResult.messageForCode(errorCode);
    // Keeping the Mobill exception as the cause lets toJson and callers still see the original
    // error.
    return new IapResult(errorCode, message, mobill);
  }


}
