/*
 * Copies every field of the IAP server's MobillPurchase into a PurchaseResult.
 */
package com.pridalio.android.iap;

import androidx.annotation.NonNull;

import com.pridalio.android.iap.mobill.MobillPurchase;

/**
 * Turns the IAP server's purchases into {@link PurchaseResult}s.
 */
public final class ResultConverter {

  private ResultConverter() { /* do nothing. */ }


  @NonNull
  public static PurchaseResult convert(@NonNull final MobillPurchase purchase) {
    // The arguments follow PurchaseResult's constructor order. Most are Strings, so a swap would
    // compile without error.
    return new PurchaseResult(purchase.getPaymentSeq(), purchase.getPaymentId(),
        purchase.getProductId(), purchase.getProductType(), purchase.getUserId(),
        purchase.getPrice(), purchase.getPriceCurrencyCode(), purchase.getPurchaseToken(),
        purchase.getPurchaseTime());
  }

}
