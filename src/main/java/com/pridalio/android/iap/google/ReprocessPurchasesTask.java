/*
 * Reprocesses the purchases that Google billing reports for one or more SKU types, then appends
 * the results of an UnconsumedPurchasesTask. Each purchase becomes one TaskResult: a success
 * carrying its PurchaseResult, or a failure built from the IapException. A failing purchase does
 * not stop the rest. A failure while querying the purchases of a SKU type is rethrown out of
 * execute and ends the whole task.
 */
package com.pridalio.android.iap.google;

import androidx.annotation.NonNull;

import com.pridalio.android.iap.IapException;
import com.pridalio.android.iap.IapResult;
import com.pridalio.android.iap.IapLogger;
import com.pridalio.android.iap.PurchaseResult;
import com.pridalio.android.iap.TaskResult;
import com.pridalio.android.iap.google.billing.api.GooglePurchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class ReprocessPurchasesTask extends ReprocessTask<List<TaskResult>> {

  private static final String TAG = ReprocessPurchasesTask.class.getSimpleName();

  private final List<String> skuTypes;


  ReprocessPurchasesTask(
      @NonNull final GoogleIapProductManager productManager,
      @NonNull final String[] skuTypes,
      @NonNull final String userId) {
    // Arrays.asList gives a fixed-size list backed by the caller's array, so the types are visited
    // in array order.
    this(productManager, Arrays.asList(skuTypes), userId);
  }


  ReprocessPurchasesTask(
      @NonNull final GoogleIapProductManager productManager,
      @NonNull final String skuType,
      @NonNull final String userId) {
    this(productManager, Collections.singletonList(skuType), userId);
  }


  private ReprocessPurchasesTask(
      @NonNull final GoogleIapProductManager productManager,
      @NonNull final List<String> skuTypes,
      @NonNull final String userId) {
    // This name tags every event that log and the base class failure reports send.
    super(productManager, "REPROCESS_PURCHASES", userId);
    this.skuTypes = skuTypes;
  }


  @NonNull
  @Override
  public List<TaskResult> execute() {

    IapLogger.info(TAG, "Execute the purchases reprocessing task.\nskuTypes: " + skuTypes);

    final List<TaskResult> purchaseResults = new ArrayList<>();

    for (final String skuType : skuTypes) {
      IapLogger.info(TAG, "Start to reprocess purchases(" + skuType + ")");

      // The base method reports a query failure and rethrows the checked IapException without
      // declaring it, so execute can exit with it even though its signature has no throws clause.
      final List<GooglePurchase> purchases = queryPurchases(skuType);
      // Skips the event when a SKU type has no purchases, so only non-empty batches are reported.
      if (!purchases.isEmpty()) {
        log("Reprocess purchases(skuType: " + skuType + ", " + purchases.size() + " purchases).");
      }

      for (GooglePurchase purchase : purchases) {
        IapLogger.info(TAG, "Purchase: " + purchase);

        TaskResult result;
        try {
          final PurchaseResult purchaseResult = processPurchase(purchase);
          result = new TaskResult(IapResult.success(), purchaseResult);
        } catch (IapException e) {
          IapLogger.error(TAG, "Failed to reprocess purchase: " + e);
          result = new TaskResult(e);
        }

        // Results keep the order of SKU types, then the order of purchases within each type.
        purchaseResults.add(result);
      }
    }

    // Add the results of unconsumed purchases
    // Runs even when no purchases were found, and its results always come after the reprocessed
    // ones.
    purchaseResults.addAll(new UnconsumedPurchasesTask(getProductManager(), getUserId()).execute());

    IapLogger.info(TAG, "Purchases reprocessing task finished: " + purchaseResults);

    return purchaseResults;
  }

}
