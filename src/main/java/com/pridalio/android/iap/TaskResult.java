/*
 * Holds the outcome of one purchase within a purchase update; a PurchaseListener gets one of these
 * per purchase. A failure carries only its result, while a success can also carry the server's
 * purchase.
 */
package com.pridalio.android.iap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The outcome of one purchase in a purchase update: its result and, on success, the server's
 * purchase.
 */
public class TaskResult {


  @NonNull
  private final IapResult result;
  @Nullable
  private final PurchaseResult purchase;


  public TaskResult(@NonNull final IapResult result, @Nullable final PurchaseResult purchase) {
    this.result = result;
    this.purchase = purchase;
  }

  public TaskResult(@NonNull final IapResult result) {
    this(result, null);
  }

  public TaskResult(@NonNull final IapException exception) {
    // A failure keeps the exception's result and has no purchase.
    this(exception.getResult(), null);
  }


  @NonNull
  public IapResult getResult() {
    return result;
  }

  @Nullable
  public PurchaseResult getPurchase() {
    return purchase;
  }


  @Override
  public String toString() {
    return "TaskResult{result=" + result + ", purchase=" + purchase + "}";
  }

}
