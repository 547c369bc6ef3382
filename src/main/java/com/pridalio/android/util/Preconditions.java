/*
 * Static checks that throw at once: one on argument values and one on the calling thread.
 */
package com.pridalio.android.util;

import android.os.Looper;

import androidx.annotation.Nullable;

/**
 * Argument and thread checks.
 */
public final class Preconditions {

  private Preconditions() { /* do nothing. */ }


  /**
   * Throws {@link IllegalArgumentException} with the message when the value is null or an empty
   * string.
   */
  public static void checkNotNullOrEmpty(@Nullable final Object value, final String message) {
    // Only CharSequence values are tested for length; any other non-null object passes, and so
    // does a string of spaces.
    if (value == null || (value instanceof CharSequence && ((CharSequence) value).length() == 0)) {
      throw new IllegalArgumentException(message);
    }
  }


  /**
   * Throws {@link IllegalStateException} with the message when not called on the main thread.
   */
  public static void checkMainThread(final String message) {
    // A thread with no looper gets null here, which also fails the check.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      throw new IllegalStateException(message);
    }
  }

}
