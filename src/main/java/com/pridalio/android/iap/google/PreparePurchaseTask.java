package com.pridalio.android.iap.google;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.pridalio.android.iap.IapException;
import com.pridalio.android.iap.IapLogger;
import com.pridalio.android.iap.IapResult;
import com.pridalio.android.iap.ProductDetails;
import com.pridalio.android.iap.Purchase;
import com.pridalio.android.iap.PurchaseTask;
import com.pridalio.android.iap.google.billing.api.GooglePurchase;
import com.pridalio.android.iap.google.billing.api.SkuDetails;
import com.pridalio.android.util.StringUtils;

import java.util.List;

/**
 * A purchase preparation task for the product.
 */
class PreparePurchaseTask implements PurchaseTask<ProductDetails> {
    /**
     * An instance of purchase manager
     */
    @NonNull
    private final GoogleIapProductManager productManager;

    /**
     * Product ID
     */
    @NonNull
    private final String productId;

    /**
     * User ID
     */
    @NonNull
    private final String userId;

    /**
     * Constructor
     *
     * @param productManager  Product manager
     * @param productId       Product ID
     * @param userId          Current user ID
     */
    PreparePurchaseTask(final GoogleIapProductManager productManager,
                        @NonNull final String productId,
                        @NonNull final String userId) {
        this.productManager = productManager;
        this.productId = productId;
        this.userId = userId;
    }

    @Override
    @NonNull
    public ProductDetails execute() throws IapException {
        IapLogger.debug(PreparePurchaseTask.class.getSimpleName(), "Execute the purchase preparation"
                + " task.\n"
                + "productId: " + productId + "\n"
                + "userId: " + userId
        );

        logStep("Prepare purchase flow(" + productId + ").");

        // Checked before any network call. An empty ID fails with code 9 and is reported.
        if (StringUtils.isNullOrEmpty(userId)) {
            final IapException e = new IapException(IapResult.CODE_SERVICE_USER_NOT_SET,
                    "User ID is not registered.");
            logError(e);
            throw e;
        }

        final Purchase product = fetchProductDetails(productId);
        // Only subscription types are checked against existing Google subscriptions. Other types
        // go straight to the Sku details.
        if (GoogleIapProductManager.isAutoRenewable(product)
                || GoogleIapProductManager.isConsumableAutoRenewable(product)) {

            // Check the owner user ID of the subscriptions with the same product ID
            for (GooglePurchase purchase : queryPurchases("subs")) {
                // Exact, case-sensitive match here, unlike the case-insensitive lookup in
                // getProduct.
                if (product.getProductId().equals(purchase.getProductId())) {
                    final String ownerUserId = getOwnerUserId(purchase);
                    // An owner that cannot be read from either payload format blocks the purchase,
                    // as does a different owner. Only the same user may continue, both with code
                    // 7.
                    if (ownerUserId == null) {
                        final IapException e = new IapException(
                                IapResult.CODE_ALREADY_OWNED,
                                "Failure to purchase since product is already owned."
                        );
                        logErrorWithProduct(e, product);
                        throw e;
                    } else if (!userId.equals(ownerUserId)) {
                        // Stop if the subscription is owned by another user
                        final IapException e = new IapException(
                                IapResult.CODE_ALREADY_OWNED,
                                String.format(
                                        "Failure to purchase since product is already another "
                                                + "user(\"%s\") owned.", ownerUserId
                                )
                        );
                        logErrorWithProduct(e, product);
                        throw e;
                    }
                }
            }

            // Reached only after every matching subscription passed the owner check.
            new ReprocessPurchasesTask(productManager, "subs", userId)
                    .execute();
        }

        // Update product details using Sku details
        final SkuDetails skuDetails = fetchSkuDetails(product);
        // The Sku details are queried with the product's billing type. A product Google does not
        // return fails with code 4.
        return GoogleIapProductManager.createProduct(product, skuDetails);
    }

    /**
     * Fetches the product details.
     *
     * @param productId Product ID
     * @return Product details
     * @throws IapException Thrown if an error occurs
     */
    @NonNull
    private Purchase fetchProductDetails(@NonNull final String productId) throws IapException {
        // activeOnly is false so a deactivated product is still found and reported as deactivated,
        // not as unregistered. An unknown ID throws code 4 from getProduct, and that failure is
        // not reported here.
        final Purchase product = productManager.getProduct(productId, false);

        if (!product.isActive()) {
            final IapException e = new IapException(IapResult.CODE_PRODUCT_NOT_AVAILABLE,
                    String.format("Product(\"%s\") is deactivated.", productId));
            logErrorWithProduct(e, product);
            throw e;
        }

        // Check product type
        if (!GoogleIapProductManager.isSupportedProductType(product.getType())) {
            // The type check comes after the active check, so a deactivated product of an
            // unsupported type is reported as deactivated.
            final IapException e = new IapException(IapResult.CODE_PRODUCT_NOT_AVAILABLE,
                    String.format("Product type(\"%s\") is not supported.", product.getType()));
            logErrorWithProduct(e, product);
            throw e;
        }

        return product;
    }

    /**
     * 구글 서버에서 구매하거나 정기구독한 아이템의 목록을 조회합니다.
     *
     * @param type 구매한 상품 그룹 구분자
     * @return 구매한 아이템의 목록 ({@linkplain GooglePurchase})
     * @throws IapException 조회 실패시 예외 발생
     */
    @WorkerThread
    @NonNull
    private List<GooglePurchase> queryPurchases(@NonNull final String type) throws IapException {
        try {
            // The failure is reported without a product, then rethrown.
            return productManager.queryPurchases(type);
        } catch (IapException e) {
            logError(e);
            throw e;
        }
    }

    /**
     * Fetches Sku details for the product.
     *
     * @param product Product to fetch
     * @return Sku details
     * @throws IapException Thrown if an error occurs
     */
    @NonNull
    private SkuDetails fetchSkuDetails(@NonNull final Purchase product) throws IapException {
        try {
            return productManager.getSkuDetails(
                    GoogleIapProductManager.toBillingType(product.getType()),
                    product.getProductId()
            );
        } catch (IapException e) {
            logErrorWithProduct(e, product);
            throw e;
        }
    }

    /**
     * 구매/정기구독한 상품의 페이로드에서 구매한/정기구독한 유저 아이디를 추출하여 제공합니다.
     *
     * @param purchase 구매/정기구독정보
     * @return  구매/정기구독한 유저 아이디
     */
    @Nullable
    private static String getOwnerUserId(@NonNull final GooglePurchase purchase) {
        // The reserved format is tried first, then the non-reserved one. Null means neither
        // decoded, or the decoded payload held no user ID; the caller blocks the purchase in both
        // cases.
        PurchasePayload payload = PayloadFactory.reservedPayloadOf(purchase);
        if (payload != null) {
            return payload.getUserId();
        }

        payload = PayloadFactory.purchasePayloadOf(purchase);
        if (payload != null) {
            return payload.getUserId();
        }

        return null;
    }

    /**
     * Logs the current step event.
     *
     * @param message Step message
     */
    private void logStep(final String message) {
        EventReporter.report(productManager, "PREPARE_PURCHASE", message, this.userId);
    }

    /**
     * Logs the error event.
     *
     * @param exception Error exception
     */
    private void logError(@NonNull final IapException exception) {
        logErrorWithProduct(exception, null);
    }

    /**
     * Logs the error event.
     *
     * @param exception Error exception
     * @param product Product (or {@code null} if not used)
     */
    private void logErrorWithProduct(@NonNull final IapException exception,
                                     @Nullable final Purchase product) {
        EventReporter.report(
                productManager,
                "PREPARE_PURCHASE",
                exception.getMessage(),
                this.userId,
                exception.getResult(),
                product
        );
    }
}
