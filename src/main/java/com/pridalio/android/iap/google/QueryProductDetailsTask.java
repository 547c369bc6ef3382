/*
 * Runnable that builds ProductDetails for the products the IAP server returns. It groups them by
 * billing type, asks the store for the SkuDetails of each group, and pairs each answer with its
 * server product through createProduct. The listener is answered once on the main thread, either
 * with success and the list or with the error and null.
 */
package com.pridalio.android.iap.google;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.iap.IapException;
import com.pridalio.android.iap.IapResult;
import com.pridalio.android.iap.IapService;
import com.pridalio.android.iap.ProductDetails;
import com.pridalio.android.iap.Purchase;
import com.pridalio.android.iap.google.billing.api.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Joins the active products registered on the IAP server with the store's details of them.
 */
class QueryProductDetailsTask implements Runnable {
    @NonNull
    private final GoogleIapServiceImpl service;
    @Nullable
    private final String userId;
    @NonNull
    private final IapService.ProductDetailsListener listener;

    QueryProductDetailsTask(@NonNull final GoogleIapServiceImpl service,
                            @Nullable final String userId,
                            @NonNull final IapService.ProductDetailsListener listener) {
        this.service = service;
        this.userId = userId;
        this.listener = listener;
    }

    @Override
    public void run() {
        final GoogleIapProductManager productManager = service.productManager;
        IapResult result = IapResult.success();
        List<ProductDetails> details = new ArrayList<>();
        try {
            final List<Purchase> products = productManager.getProducts(false, true);
            // One store query per billing type, in-app before subscriptions, because SkuDetails
            // are requested by type.
            for (String type : new String[] {"inapp", "subs"}) {
                final Map<String, Purchase> ofType = new HashMap<>();
                for (Purchase product : products) {
                    final String productType = product.getType();
                    if (GoogleIapProductManager.isSupportedProductType(productType)
                            && type.equals(GoogleIapProductManager.toBillingType(productType))) {
                        // Products whose type is unsupported or maps to the other billing type are
                        // left out; a repeated product ID keeps the last product.
                        ofType.put(product.getProductId(), product);
                    }
                }
                // A type with no products makes no store call.
                if (ofType.isEmpty()) {
                    continue;
                }
                for (SkuDetails skuDetails
                        : productManager.querySkuDetails(type, new ArrayList<>(ofType.keySet()))) {
                    // Store details for IDs that were not asked for are ignored, and products with
                    // no store details are absent; e.g. server products A (inapp) and B (subs)
                    // with store details for A only yield a success with just A.
                    final Purchase product = ofType.get(skuDetails.getProductId());
                    if (product != null) {
                        details.add(GoogleIapProductManager.createProduct(product, skuDetails));
                    }
                }
            }
        } catch (IapException e) {
            EventReporter.report(productManager, "QUERY_PRODUCT_DETAILS", e.getMessage(), userId,
                    e.getResult());
            result = e.getResult();
            // A failure in any query discards the details already collected.
            details = null;
        }
        final IapResult answer = result;
        final List<ProductDetails> answerDetails = details;
        GoogleIapService.runOnMainThread(
                () -> listener.onProductDetailsResponse(answer, answerDetails));
    }
}
