/*
 * Shared base for reprocessing tasks. It holds the product manager, task name and user ID, and
 * provides purchase queries and processPurchase. processPurchase picks a payload and hands the
 * purchase to a processor. The query helpers use @SneakyThrows, so a reported IapException leaves
 * them without being declared.
 */
package com.pridalio.android.iap.google;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.iap.IapException;
import com.pridalio.android.iap.IapLogger;
import com.pridalio.android.iap.Purchase;
import com.pridalio.android.iap.PurchaseResult;
import com.pridalio.android.iap.PurchaseTask;
import com.pridalio.android.iap.google.billing.api.GooglePurchase;
import com.pridalio.android.iap.google.billing.api.SkuDetails;

import java.util.List;

import lombok.SneakyThrows;

/**
 * Shared steps for reprocessing tasks. Every query failure is reported through EventReporter under
 * this task's name and user ID, and then rethrown.
 */
abstract class ReprocessTask<T> implements PurchaseTask<T> {

  private final GoogleIapProductManager productManager;
  private final String taskName;
  private final String userId;


  ReprocessTask(
      @NonNull final GoogleIapProductManager productManager,
      @NonNull final String taskName,
      @NonNull final String userId) {
    this.productManager = productManager;
    this.taskName = taskName;
    this.userId = userId;
  }


  @NonNull
  GoogleIapProductManager getProductManager() {
    return productManager;
  }

  @NonNull
  String getUserId() {
    return userId;
  }


  @NonNull
  @SneakyThrows
  private Purchase queryProduct(@NonNull final GooglePurchase purchase) {
    try {
      return productManager.getProduct(purchase.getProductId(), false);
    } catch (IapException e) {
      IapLogger.error("ReprocessTask", "Failed to query product." + e);
      reportFailure(e, purchase);
      throw e;
    }
  }


  @NonNull
  @SneakyThrows
  List<GooglePurchase> queryPurchases(@NonNull final String skuType) {

    try {
      return productManager.queryPurchases(skuType);
    } catch (IapException e) {
      IapLogger.error("ReprocessTask", "Failed to query purchases: " + e);
      reportFailure(e);
      throw e;
    }
  }


  /**
   * Payload sources are tried in a fixed order: reserved payload, purchase payload, developer
   * payload, then a payload built from product and SKU details. The first non-null one decides how
   * the purchase is processed.
   */
  @NonNull
  PurchaseResult processPurchase(@NonNull final GooglePurchase purchase) throws IapException {

    PurchaseResult result;

    final ReservedPurchasePayload reservedPayload = PayloadFactory.reservedPayloadOf(purchase);
    // Checked first, so a purchase with a reserved payload always goes to
    // ReservedPurchaseProcessor, whatever else it carries.
    if (reservedPayload != null) {
      result = processWithReservedPayload(purchase, reservedPayload);
    } else {
      final NonReservedPurchasePayload purchasePayload = PayloadFactory.purchasePayloadOf(purchase);
      if (purchasePayload != null) {
        result = processWithPayload(purchase, purchasePayload);
      } else {
        final NonReservedPurchasePayload developerPayload = PayloadFactory.developerPayloadOf(purchase);
        if (developerPayload != null) {
          result = processWithPayload(purchase, developerPayload);
        } else {
          // Reached only when none of the three PayloadFactory lookups found a payload. The
          // product is queried first because its type selects the billing type used for the SKU
          // details.
          final Purchase product = queryProduct(purchase);
          final SkuDetails details = queryProductDetails(product.getType(), purchase);
          final NonReservedPurchasePayload generalPayload =
              PayloadFactory.createNonReservedPayload(product, details, purchase);
          // If no payload can be built from the purchase itself, the fallback builds one from this
          // task's user ID instead.
          if (generalPayload != null) {
            result = processWithPayload(purchase, generalPayload);
          } else {
            result = processWithPayload(purchase,
                PayloadFactory.createNonReservedPayload(product, details, userId));
          }
        }
      }
    }

    return result;
  }


  /**
   * Sends a plain event under this task's name and user ID, without a result or purchase.
   */
  void log(String message) {
    EventReporter.report(productManager, taskName, message, userId);
  }


  @NonNull
  @SneakyThrows
  private SkuDetails queryProductDetails(
      @NonNull final String productType, @NonNull final GooglePurchase purchase) {
    try {
      // toBillingType converts the product's type into the billing type that getSkuDetails
      // expects.
      return productManager.getSkuDetails(GoogleIapProductManager.toBillingType(productType), purchase.getProductId());
    } catch (IapException e) {
      IapLogger.error("ReprocessTask", "Failed to query product details." + e);
      reportFailure(e, purchase);
      throw e;
    }
  }


  @NonNull
  private PurchaseResult processWithReservedPayload(
      @NonNull final GooglePurchase purchase,
      @NonNull final ReservedPurchasePayload payload) throws IapException {
    return new ReservedPurchaseProcessor(productManager, purchase, payload).process();
  }


  @NonNull
  private PurchaseResult processWithPayload(
      @NonNull final GooglePurchase purchase,
      @NonNull final NonReservedPurchasePayload payload) throws IapException {
    return new NonReservedPurchaseProcessor(productManager, purchase, payload).process();
  }


  /**
   * The purchase-less variant for failures not tied to a single purchase, such as a purchase
   * query.
   */
  private void reportFailure(@NonNull final IapException e) {
    reportFailure(e, null);
  }

  private void reportFailure(
      @NonNull final IapException e, @Nullable final GooglePurchase purchase) {
    EventReporter.report(productManager, taskName, e.getMessage(), userId, e.getResult(), purchase);
  }

}
