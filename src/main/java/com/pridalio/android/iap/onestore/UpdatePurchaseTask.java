/*
 * Handles one purchase update that arrives with a store response code. It checks the response
 * code, requires a purchase and a user ID, and then verifies the purchase by one of two paths. If
 * the developer payload parses as a reserved payload, ReservedPurchaseVerifyTask verifies it.
 * Otherwise the product and its details are queried from the client to build a non-reserved
 * payload, and NonReservedPurchaseVerifyTask verifies with that. Each rejection before
 * verification is logged under UPDATE_PURCHASES with its result and the purchase, then thrown as
 * IapException. On success the verification result is returned.
 */
package com.pridalio.android.iap.onestore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.iap.IapException;
import com.pridalio.android.iap.IapLogger;
import com.pridalio.android.iap.IapResult;
import com.pridalio.android.iap.Purchase;
import com.pridalio.android.iap.PurchaseResult;
import com.pridalio.android.iap.PurchaseTask;
import com.pridalio.android.iap.onestore.client.api.OneStoreResult;
import com.pridalio.android.iap.onestore.client.api.ProductInfo;
import com.pridalio.android.iap.onestore.client.api.PurchaseData;
import com.pridalio.android.iap.onestore.result.ResultMapper;
import com.pridalio.android.util.StringUtils;

class UpdatePurchaseTask implements PurchaseTask<PurchaseResult> {

    private final OneStoreClient service;

    /**
     * May be null; execute rejects a null or empty value before verification starts.
     */
    @Nullable
    private final String userId;

    /**
     * The constructor accepts null; execute rejects a null purchase with a developer-error code.
     */
    private final PurchaseData purchase;

    /**
     * The raw store response code, mapped through OneStoreResult to decide whether the update
     * failed.
     */
    private final int responseCode;

    UpdatePurchaseTask(@NonNull OneStoreClient service, @Nullable String userId,
                       int responseCode, @Nullable PurchaseData purchase) {
        this.service = service;
        this.userId = userId;
        this.responseCode = responseCode;
        this.purchase = purchase;
    }

    @Override
    public PurchaseResult execute() throws IapException {

        IapLogger.debug("UpdatePurchaseTask",
                "Execute the purchases updating task."
                        + "\nuserId: " + userId
                        + "\nresponseCode: " + responseCode
                        + "\npurchase: " + purchase);

        // Logged before any check, so every update has a log entry even when it is rejected.
        logProgress("Update purchase (responseCode: " + responseCode + ").");

        // The response code is checked first, so a failed update that also has no purchase is
        // reported with the mapped store error rather than the developer error.
        checkResponseCode(responseCode);

        if (purchase == null) {
            // A missing purchase is treated as a developer error, reported, then thrown.
            final IapException exception = new IapException(
                    IapResult.CODE_DEVELOPER_ERROR, "Purchase cannot be null.");
            reportFailure(exception);
            throw exception;
        }

        if (StringUtils.isNullOrEmpty(userId)) {
            IapLogger.info("UpdatePurchaseTask", "User id is null or empty.");
            final IapException exception = new IapException(
                    IapResult.CODE_DEVELOPER_ERROR, "User id is null or empty.");
            reportFailure(exception);
            throw exception;
        }

        // Both checks have passed, so the purchase and user ID are non-null here.
        final PurchaseResult result = updatePurchase(purchase, userId);
        IapLogger.debug("UpdatePurchaseTask", "Purchases updating task finished: " + result);

        return result;
    }

    private void logProgress(@NonNull String message) {
        PurchaseLogger.log(service, "UPDATE_PURCHASES", message, userId);
    }

    @NonNull
    private PurchaseResult updatePurchase(@NonNull PurchaseData purchase,
                                                   @NonNull String userId) throws IapException {
        // Null means either there is no developer payload, or it lacks the reserved keys and so
        // cannot be read as a reserved payload.
        final ReservedPurchasePayload payload = PurchasePayloadFactory.getReservedPayload(purchase);
        if (payload != null) {
            return verifyReservedPurchase(purchase, userId, payload);
        } else {
            IapLogger.info("UpdatePurchaseTask", "DeveloperPayload of purchase is null.");

            if (StringUtils.isNullOrEmpty(this.userId)) {
                IapLogger.info("UpdatePurchaseTask", "User id is null or empty.");
                final IapResult errorResult = new IapResult(IapResult.CODE_SERVICE_USER_NOT_SET);
                reportIapError(errorResult);
                throw new IapException(errorResult);
            }

            // The product's type, taken from this query, decides which product code is used in the
            // details query that follows.
            final Purchase product = queryProduct(purchase.getProductId());
            final ProductInfo details = queryProductDetails(product.getType(), purchase.getProductId());
            // This payload is built from the queried product and the current user ID, not read
            // from the purchase.
            final NonReservedPurchasePayload nonReservedPayload =
                    PurchasePayloadFactory.createNonReservedPayloadFromPurchase(product, details, userId);
            return verifyNonReservedPurchase(purchase, userId, nonReservedPayload);
        }
    }

    private void checkResponseCode(final int responseCode) throws IapException {
        // Maps the raw code to a store result; only codes that count as failures stop the update.
        final OneStoreResult oneStoreResult = OneStoreResult.fromResponseCode(responseCode);

        if (oneStoreResult.isFailure()) {
            // The store result is turned into an IapResult, reported to the purchase log, and
            // thrown.
            final IapResult errorResult = ResultMapper.toIapResult(oneStoreResult);
            reportIapError(errorResult);
            throw new IapException(errorResult);
        }
    }

    @NonNull
    private Purchase queryProduct(@NonNull String productId) throws IapException {
        try {
            // A failed query goes to the debug log and the purchase log and is then rethrown
            // unchanged.
            return service.queryProduct(productId, false);
        } catch (IapException e) {
            IapLogger.error("UpdatePurchaseTask", "Failed to query product." + e);
            reportFailure(e);
            throw e;
        }
    }

    @NonNull
    private ProductInfo queryProductDetails(
            @NonNull String productType, @NonNull String productId) throws IapException {
        try {
            return service.queryProductDetails(
                    OneStoreClient.toProductCode(productType), productId);
        } catch (IapException e) {
            IapLogger.error("UpdatePurchaseTask", "Failed to query product details." + e);
            reportFailure(e);
            throw e;
        }
    }

    @NonNull
    private PurchaseResult verifyReservedPurchase(
            @NonNull PurchaseData purchase,
            @NonNull String userId, @NonNull ReservedPurchasePayload payload) throws IapException {
        try {
            // The verify task writes its own failure entries, so this catch only adds a debug line
            // and rethrows.
            return new ReservedPurchaseVerifyTask(service, purchase, userId, payload).execute();
        } catch (IapException e) {
            IapLogger.error("UpdatePurchaseTask", "Failed to purchase: " + e);
            throw e;
        }
    }

    @NonNull
    private PurchaseResult verifyNonReservedPurchase(
            @NonNull PurchaseData purchase,
            @NonNull String userId, @NonNull NonReservedPurchasePayload payload) throws IapException {
        try {
            return new NonReservedPurchaseVerifyTask(service, purchase, userId, payload).execute();
        } catch (IapException e) {
            IapLogger.error("UpdatePurchaseTask", "Failed to purchase: " + e);
            throw e;
        }
    }

    private void reportIapError(@NonNull IapResult errorResult) {
        // Wraps the result in an exception so that every failure goes through one logging path.
        reportFailure(new IapException(errorResult));
    }

    private void reportFailure(@NonNull IapException exception) {
        // Always logs against the purchase held in the field.
        reportFailureFor(exception, this.purchase);
    }

    private void reportFailureFor(@NonNull IapException exception,
                                                PurchaseData purchase) {
        PurchaseLogger.log(service, "UPDATE_PURCHASES", exception.getMessage(),
                userId, exception.getResult(), purchase);
    }

}
