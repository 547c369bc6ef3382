/*
 * Picks the IapService implementation for a configuration's store code and passes the whole
 * configuration to that store's newService.
 */
package com.pridalio.android.iap;

import androidx.annotation.NonNull;

import com.pridalio.android.iap.google.GoogleIapService;
import com.pridalio.android.iap.onestore.OneStoreIapService;

/**
 * Makes the {@link IapService} of the configuration's store.
 */
final class ServiceFactory {

  private ServiceFactory() { /* do nothing. */ }


  /**
   * @throws IllegalArgumentException if no store has the configuration's store code
   */
  @NonNull
  static IapService create(@NonNull final ServiceConfiguration configuration) {
    // The String switch compares with equals, so the match is case-sensitive: "gg" throws
    // IllegalArgumentException. A null store code throws NullPointerException before any case is
    // tried.
    switch (configuration.getStoreCode()) {
      case "GG":
        return GoogleIapService.newService(configuration);
      case "ONESTORE":
        return OneStoreIapService.newService(configuration);
      default:
        throw new IllegalArgumentException(
            "Unsupported store code(" + configuration.getStoreCode() + ").");
    }
  }

}
