/*
 * One implementation exists per store, and ServiceFactory picks it from the store code. Answers
 * come back through listeners, not return values. Setup answers through SetupListener and queries
 * through the listener inside their QueryRequest. Purchase outcomes go to the service's
 * PurchaseListener and consumption to the request's ConsumeListener.
 */
package com.pridalio.android.iap;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * The in-app purchase service of one store.
 */
public interface IapService {

  /**
   * Connects to the store. The result goes to the listener.
   */
  void startSetup(@NonNull SetupListener listener);

  /**
   * Releases the service.
   */
  void dispose();

  void setUserId(@Nullable String userId);

  void queryProductDetails(@NonNull Activity activity, @NonNull QueryRequest request);

  /**
   * Reserves a payment and launches the store's purchase flow. The outcome reaches the service's
   * {@link PurchaseListener}.
   */
  void reservePurchase(@NonNull Activity activity, @NonNull PurchaseRequest request);

  void consumePurchase(@NonNull Activity activity, @NonNull ConsumePurchaseRequest request);

  void queryPurchases(@NonNull Activity activity, @NonNull QueryRequest request);


  interface SetupListener {
    void onSetupFinished(@NonNull IapResult result);
  }

  /**
   * Receives the results of purchase updates.
   */
  interface PurchaseListener {
    /**
     * Takes a list because one update can cover several purchases, each with its own result.
     */
    void onPurchasesUpdated(@NonNull List<TaskResult> results);
  }

  interface PurchasesListener {
    void onPurchasesResponse(@NonNull IapResult result, @Nullable List<PurchaseResult> purchases);
  }

  interface ProductDetailsListener {
    void onProductDetailsResponse(@NonNull IapResult result,
                                  @Nullable List<ProductDetails> productDetails);
  }


  /**
   * A query and the listener that gets its answer.
   */
  final class QueryRequest {

    /**
     * Every request has exactly one non-null listener, because the constructor is private and each
     * factory sets only one. activePurchases is true only for activePurchases requests and tells
     * the two purchase queries apart.
     */
    @Nullable
    private final ProductDetailsListener productDetailsListener;
    @Nullable
    private final PurchasesListener purchasesListener;
    private final boolean activePurchases;


    private QueryRequest(@Nullable final ProductDetailsListener productDetailsListener,
                         @Nullable final PurchasesListener purchasesListener,
                         final boolean activePurchases) {
      this.productDetailsListener = productDetailsListener;
      this.purchasesListener = purchasesListener;
      this.activePurchases = activePurchases;
    }


    /**
     * Asks for the details of the products registered for the app.
     */
    @NonNull
    public static QueryRequest productDetails(@NonNull final ProductDetailsListener listener) {
      return new QueryRequest(listener, null, false);
    }

    /**
     * Asks for the user's unconsumed purchases of consumable products.
     */
    @NonNull
    public static QueryRequest unconsumedPurchases(@NonNull final PurchasesListener listener) {
      return new QueryRequest(null, listener, false);
    }

    /**
     * Asks for the user's active subscriptions.
     */
    @NonNull
    public static QueryRequest activePurchases(@NonNull final PurchasesListener listener) {
      return new QueryRequest(null, listener, true);
    }


    @Nullable
    public ProductDetailsListener getProductDetailsListener() {
      return productDetailsListener;
    }

    @Nullable
    public PurchasesListener getPurchasesListener() {
      return purchasesListener;
    }

    public boolean isActivePurchases() {
      return activePurchases;
    }

  }

}
