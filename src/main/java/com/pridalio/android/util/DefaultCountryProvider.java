/*
 * Reads the country of the default locale on each call, so a change to the default shows at once.
 */
package com.pridalio.android.util;

import androidx.annotation.NonNull;

import java.util.Locale;

/**
 * Gives the country of the default locale.
 */
public final class DefaultCountryProvider {

  private DefaultCountryProvider() { /* do nothing. */ }


  /**
   * @return ISO 3166 country code of the default locale, or an empty string if it has none
   */
  @NonNull
  public static String getDefaultCountry() {
    return Locale.getDefault().getCountry();
  }

}
