/*
 * Null-or-empty tests for strings.
 */
package com.pridalio.android.util;

import androidx.annotation.Nullable;

/**
 * String helpers.
 */
public final class StringUtils {

  private StringUtils() { /* do nothing. */ }


  public static boolean isNullOrEmpty(@Nullable final String value) {
    // Only the empty string counts as empty; " " does not.
    return value == null || value.isEmpty();
  }

}
