/*
 * Reads the SIM's country code from the telephony system service.
 */
package com.pridalio.android.device;

import android.content.Context;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

/**
 * Information about the device.
 */
public final class DeviceInfo {

  private DeviceInfo() { /* do nothing. */ }


  /**
   * @return upper-case ISO 3166 country code of the SIM, or null or empty if there is none
   */
  @Nullable
  public static String getCountryCode(@NonNull final Context context) {
    final TelephonyManager manager =
        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    // With no telephony service the manager is null, and so is the result.
    final String country = manager != null ? manager.getSimCountryIso() : null;
    // Locale.US keeps the case mapping independent of the device locale; for example "us" gives
    // "US" under every locale.
    return country != null ? country.toUpperCase(Locale.US) : null;
  }

}
