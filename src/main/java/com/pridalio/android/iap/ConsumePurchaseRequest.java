/*
 * Pairs a purchase from a purchase query with the listener that gets the outcome of consuming it;
 * ConsumePurchaseTask reads both.
 */
package com.pridalio.android.iap;

import androidx.annotation.NonNull;

/**
 * A request to consume one unconsumed purchase on the IAP server.
 */
public class ConsumePurchaseRequest {


  @NonNull
  private final PurchaseResult purchase;
  @NonNull
  private final ConsumeListener listener;


  /**
   * @param purchase the purchase to consume, as a purchase query gave it
   * @param listener the listener of the result
   */
  public ConsumePurchaseRequest(@NonNull final PurchaseResult purchase,
                                @NonNull final ConsumeListener listener) {
    this.purchase = purchase;
    this.listener = listener;
  }


  @NonNull
  public PurchaseResult getPurchase() {
    return purchase;
  }

  @NonNull
  public ConsumeListener getListener() {
    return listener;
  }


  /**
   * Called once per consume request, either with success or with the failure the server step
   * raised. ConsumePurchaseTask calls it through GoogleIapService.runOnMainThread.
   */
  public interface ConsumeListener {
    void onConsumeFinished(@NonNull IapResult result);
  }

}
