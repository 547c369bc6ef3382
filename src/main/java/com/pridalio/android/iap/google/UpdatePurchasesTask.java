/*
 * Turns one purchase update from Google billing, a response code plus a list of purchases, into
 * TaskResults. A nonzero response code produces a single failure result, and the purchases are not
 * looked at. Otherwise each purchase is processed on its own. One with a reserved payload goes to
 * ReservedPurchaseProcessor. Any other needs a user ID, a product lookup and a SKU details lookup
 * to build a non-reserved payload. Failures are reported to EventReporter under "UPDATE_PURCHASES"
 * and caught per purchase, so one failure does not stop the others.
 */
package com.pridalio.android.iap.google;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.iap.IapException;
import com.pridalio.android.iap.IapResult;
import com.pridalio.android.iap.IapLogger;
import com.pridalio.android.iap.Purchase;
import com.pridalio.android.iap.PurchaseResult;
import com.pridalio.android.iap.PurchaseTask;
import com.pridalio.android.iap.TaskResult;
import com.pridalio.android.iap.google.billing.api.GooglePurchase;
import com.pridalio.android.iap.google.billing.api.SkuDetails;
import com.pridalio.android.iap.google.response.ResponseCodeConverter;
import com.pridalio.android.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Google IAP(Billing) Library의 API를 통해 구매 정보 업데이트 작업을 실행하는 클래스입니다.
 */
class UpdatePurchasesTask implements PurchaseTask<List<TaskResult>> {

  private static final String TAG = UpdatePurchasesTask.class.getSimpleName();

  private final GoogleIapProductManager productManager;
  private final String userId;
  /**
   * Only 0 counts as success; responseToResult converts any other value into a failure.
   */
  private final int responseCode;
  private final List<GooglePurchase> purchases;


  /**
   * 생성자.
   *
   * @param productManager 인앱 결제 처리 관리자 {@link GoogleIapProductManager}
   * @param userId        업데이트 작업을 수행할 사용자 ID
   * @param billingResponse  구매 정보 업데이트 응답 코드
   * @param purchases        구매 정보 목록
   */
  UpdatePurchasesTask(
      final GoogleIapProductManager productManager,
      final String userId,
      final int billingResponse,
      final List<GooglePurchase> purchases) {
    this.productManager = productManager;
    this.userId = userId;
    this.responseCode = billingResponse;
    this.purchases = purchases;
  }

  private void log(final String message) {
    EventReporter.report(productManager, "UPDATE_PURCHASES", message, userId);
  }

  @NonNull
  @Override
  public List<TaskResult> execute() {

    IapLogger.info(TAG, "Execute the purchases updating task.\n" +
        "userId: " + userId + "\n" +
        "billingResponse: " + responseCode + "\n" +
        "purchases: " + purchases);

    // A null purchase list is counted as 0 in this event.
    log("Update purchase(responseCode: " + responseCode + ", " +
        (purchases != null ? purchases.size() : 0) + " purchases).");

    List<TaskResult> results = new ArrayList<>();

    IapResult iapResult = responseToResult(responseCode);
    // Returns early with the single failure result, so the closing log line is not reached on this
    // path.
    if (iapResult.isFailure()) {
      results.add(new TaskResult(iapResult));
      return results;
    } else {

      // A successful response with a null purchase list yields an empty result list.
      if (purchases != null) {
        for (GooglePurchase purchase : purchases) {
          IapLogger.info(TAG, "Updated purchase: " + purchase);

          TaskResult taskResult;
          try {
            PurchaseResult result = processPurchase(purchase);

            taskResult = new TaskResult(IapResult.success(), result);
          } catch (IapException e) {
            IapLogger.error(TAG, "Failed to purchase: " + e);

            taskResult = new TaskResult(e);
          }
          results.add(taskResult);
        }
      }

    }

    IapLogger.info(TAG, "Purchases updating task finished: " + results);

    return results;
  }


  @NonNull
  private PurchaseResult processPurchase(@NonNull final GooglePurchase purchase) throws IapException {
    // Unlike the reprocessing tasks, no purchase or developer payload is checked here; a purchase
    // without a reserved payload goes straight to the general payload path.
    final ReservedPurchasePayload reservedPayload = PayloadFactory.reservedPayloadOf(purchase);
    if (reservedPayload != null) {
      return processWithReservedPayload(purchase, reservedPayload);
    } else {
      IapLogger.debug(TAG, "DeveloperPayload of purchase is null.");

      // The user ID is needed only on the non-reserved path. If it is null or empty, the result is
      // CODE_SERVICE_USER_NOT_SET (9), "User ID is not registered.". It is reported, then thrown,
      // and execute turns it into that purchase's failure result.
      if (StringUtils.isNullOrEmpty(userId)) {
        IapLogger.debug(TAG, "User id is null or empty.");

        IapResult result = new IapResult(IapResult.CODE_SERVICE_USER_NOT_SET);
        reportFailure(result);
        throw new IapException(result);
      }

      Purchase product = queryProduct(purchase.getProductId());
      // The product is queried first because its type picks the billing type for the SKU details
      // query.
      return processWithPayload(purchase, PayloadFactory.createNonReservedPayload(product,
          queryProductDetails(product.getType(), purchase.getProductId()), userId));
    }
  }


  @NonNull
  private IapResult responseToResult(final int responseCode) {
    // For example, a response code of 0 returns success without any report. Any other code is
    // converted by ResponseCodeConverter and reported before it is returned.
    IapResult result = IapResult.success();
    if (responseCode != 0) {
      result = ResponseCodeConverter.fromResponseCode(responseCode);
      reportFailure(result);
    }
    return result;
  }


  @NonNull
  private Purchase queryProduct(@NonNull final String productId) throws IapException {
    try {
      return productManager.getProduct(productId, false);
    } catch (IapException e) {
      IapLogger.error(TAG, "Failed to query product." + e);
      // Reported without the purchase, unlike ReprocessTask, which attaches the purchase to lookup
      // failures.
      reportFailure(e);
      throw e;
    }
  }


  @NonNull
  private SkuDetails queryProductDetails(@NonNull final String type, @NonNull final String productId) throws IapException {
    try {
      return productManager.getSkuDetails(GoogleIapProductManager.toBillingType(type), productId);
    } catch (IapException e) {
      IapLogger.error(TAG, "Failed to query product details." + e);
      reportFailure(e);
      throw e;
    }
  }


  @NonNull
  private PurchaseResult processWithReservedPayload(
      @NonNull final GooglePurchase purchase,
      @NonNull final ReservedPurchasePayload payload) throws IapException {
    // Processor failures are only logged here, not reported, and are rethrown to execute.
    try {
      return new ReservedPurchaseProcessor(productManager, purchase, payload).process();
    } catch (IapException e) {
      IapLogger.error(TAG, "Failed to purchase: " + e);
      throw e;
    }
  }


  @NonNull
  private PurchaseResult processWithPayload(final GooglePurchase purchase,
                                            final NonReservedPurchasePayload payload) throws IapException {
    try {
      return new NonReservedPurchaseProcessor(productManager, purchase, payload).process();
    } catch (IapException e) {
      IapLogger.error(TAG, "Failed to purchase: " + e);
      throw e;
    }
  }


  private void reportFailure(@NonNull final IapResult result) {
    // Wraps the result in an IapException so the report can use its message and result like any
    // other failure.
    reportFailure(new IapException(result), null);
  }

  private void reportFailure(@NonNull final IapException e) {
    reportFailure(e, null);
  }

  private void reportFailure(@NonNull final IapException e, @Nullable final GooglePurchase purchase) {
    EventReporter.report(productManager, "UPDATE_PURCHASES", e.getMessage(), userId, e.getResult(), purchase);
  }

}
