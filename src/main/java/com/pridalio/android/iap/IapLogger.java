/*
 * Sends the IAP service's log lines to android.util.Log at four levels with a tag the caller
 * chooses; EventReporter picks error or info through it.
 */
package com.pridalio.android.iap;

import android.util.Log;

/**
 * The log of the in-app purchase service.
 */
public final class IapLogger {

  private IapLogger() { /* do nothing. */ }


  public static void debug(final String tag, final String message) {
    Log.d(tag, message);
  }

  public static void info(final String tag, final String message) {
    Log.i(tag, message);
  }

  public static void warn(final String tag, final String message) {
    Log.w(tag, message);
  }

  public static void error(final String tag, final String message) {
    Log.e(tag, message);
  }

}
