/*
 * Reserves a purchase with the server. It sends the product's ID, price in micros and currency
 * code, plus the user ID, developer payload and extras, to productManager.requestPayment, and
 * returns the IapReservation it produces. Events go to EventReporter under the name
 * "RESERVE_PURCHASE": one when the task starts, and one with the result and product when the
 * request fails. The exception is then rethrown to the caller unchanged.
 */
package com.pridalio.android.iap.google;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.iap.IapException;
import com.pridalio.android.iap.IapReservation;
import com.pridalio.android.iap.IapLogger;
import com.pridalio.android.iap.ProductDetails;
import com.pridalio.android.iap.Purchase;
import com.pridalio.android.iap.PurchaseTask;

import java.util.Map;

class ReservePurchaseTask implements PurchaseTask<IapReservation> {

  private final GoogleIapProductManager productManager;
  private final ProductDetails productDetails;
  private final String userId;
  private final String developerPayload;
  private final Map<String, String> extras;


  ReservePurchaseTask(
      @NonNull final GoogleIapProductManager productManager,
      @NonNull final ProductDetails productDetails,
      @NonNull final String userId,
      @NonNull final String developerPayload,
      @Nullable final Map<String, String> extras) {

    this.productManager = productManager;
    this.productDetails = productDetails;
    this.userId = userId;
    this.developerPayload = developerPayload;
    // Extras may be null; they are passed to requestPayment as given.
    this.extras = extras;
  }


  @NonNull
  @Override
  public IapReservation execute() throws IapException {

    IapLogger.info("ReservePurchaseTask", "Execute the purchase reservation task.\n" +
        "productDetails: " + productDetails + "\n" +
        "userId: " + userId);
    // Reported before the request, so the event exists even when the request fails.
    log("Reserve purchase flow(" + productDetails.getProductId() + ").");

    return reservePurchase(productDetails, userId, developerPayload, extras);
  }


  @NonNull
  private IapReservation reservePurchase(
      @NonNull final ProductDetails product,
      @NonNull final String userId,
      @NonNull final String developerPayload,
      @Nullable final Map<String, String> extras) throws IapException {
    try {
      // The price is passed exactly as getPriceAmountMicros returns it, without conversion.
      return productManager.requestPayment(
          product.getProductId(),
          product.getPriceAmountMicros(),
          product.getPriceCurrencyCode(),
          userId,
          developerPayload,
          extras);
    } catch (IapException e) {
      // The ProductDetails is passed where a Purchase is expected, which compiles only because it
      // is a Purchase subtype.
      reportFailure(e, product);
      throw e;
    }
  }


  private void log(@NonNull final String message) {
    EventReporter.report(productManager, "RESERVE_PURCHASE", message, userId);
  }

  private void reportFailure(@NonNull final IapException e, @NonNull final Purchase product) {
    EventReporter.report(productManager, "RESERVE_PURCHASE", e.getMessage(), userId, e.getResult(), product);
  }

}
