/*
 * Base task for verifying a purchase against its payload. execute checks that the payload's
 * product type is supported, then calls createPurchase in the subclass to do the actual
 * verification. It then marks the payment as VERIFY_COMPLETED with the client, and consumes the
 * purchase when the payload type is CONSUMABLE. Each step writes a progress or failure entry,
 * tagged with its operation, carrying the user ID and the purchase. Consumption also runs when
 * verification fails with the already-refunded code. A consumption failure is only logged and
 * never thrown.
 */
package com.pridalio.android.iap.onestore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.iap.IapException;
import com.pridalio.android.iap.IapLogger;
import com.pridalio.android.iap.IapResult;
import com.pridalio.android.iap.PurchaseResult;
import com.pridalio.android.iap.PurchaseTask;
import com.pridalio.android.iap.onestore.client.api.PurchaseData;

abstract class VerifyPurchaseTask<T extends PurchasePayload>
        implements PurchaseTask<PurchaseResult> {

    private final OneStoreClient service;

    private final PurchaseData purchase;

    /**
     * May be null; it is passed as it is to createPurchase and to the log entries.
     */
    @Nullable
    private final String userId;

    private final T payload;

    VerifyPurchaseTask(@NonNull OneStoreClient service,
                       @NonNull PurchaseData purchase, @Nullable String userId,
                       @NonNull T payload) {
        this.service = service;
        this.purchase = purchase;
        this.userId = userId;
        this.payload = payload;
    }

    @Override
    @NonNull
    public PurchaseResult execute() throws IapException {

        IapLogger.debug("VerifyPurchaseTask",
                "Execute the purchase verification task."
                        + "\npurchase: " + purchase
                        + "\ndeveloperPayload: " + payload);

        // An unsupported type throws before any call to the client, so nothing is verified, marked
        // or consumed.
        verifyProductType();

        PurchaseResult result;

        try {
            result = verifyPurchase();
        } catch (IapException e) {
            // Only the already-refunded code triggers consumption here. Because consumption never
            // throws, the original exception still reaches the caller.
            if (e.getResult().getCode() == IapResult.CODE_ALREADY_REFUNDED) {
                consumeIfConsumable();
            }
            throw e;
        }

        // If the status change throws with any code other than already-consumed, execute stops and
        // consumption is skipped.
        changePurchaseStatus(result);

        // Consumption comes after the status change, and a consumption failure does not change the
        // result returned to the caller.
        consumeIfConsumable();

        IapLogger.debug("VerifyPurchaseTask", "Purchase verification task finished.");

        return result;
    }

    private void verifyProductType() throws IapException {
        final String productType = payload.getType();

        if (!OneStoreClient.isSupportedProductType(productType)) {
            final IapException e = new IapException(IapResult.CODE_PRODUCT_NOT_AVAILABLE,
                    String.format("Product type(\"%s\") is not supported.", productType));
            logFailure("VERIFY_PURCHASE", e);
            throw e;
        }
    }

    /**
     * Subclasses run their own payload checks here and return the result of the client's
     * verification.
     */
    @NonNull
    abstract PurchaseResult createPurchase(
            @NonNull OneStoreClient service,
            @NonNull PurchaseData purchase,
            @NonNull String userId,
            @NonNull T payload) throws IapException;

    @NonNull
    private PurchaseResult verifyPurchase() throws IapException {
        try {
            // Success is logged under VERIFY_PURCHASE; failure is logged under the same operation
            // and rethrown.
            final PurchaseResult result = createPurchase(service, purchase, userId, payload);
            IapLogger.debug("VerifyPurchaseTask", "Purchase verification was successful: " + result);
            logProgress("VERIFY_PURCHASE", "Purchase verification was successful.");
            return result;
        } catch (IapException e) {
            IapLogger.error("VerifyPurchaseTask", "Failed to verify purchase: " + e);
            logFailure("VERIFY_PURCHASE", e);
            throw e;
        }
    }

    private void consumeIfConsumable() {
        // The comparison ignores case, and getType returns the upper-case name for code 0, so
        // every consumable payload matches.
        if ("CONSUMABLE".equalsIgnoreCase(payload.getType())) {
            try {
                service.consumePurchase(purchase);
                IapLogger.debug("VerifyPurchaseTask",
                        "Purchase consumption was successful: " + purchase.getProductId());
                logProgress("CONSUME_PURCHASE", "Purchase consumption was successful.");
            } catch (IapException e) {
                IapLogger.error("VerifyPurchaseTask", "Failed to consume purchase: " + e);
                logFailure("CONSUME_PURCHASE", e);
            }
        }
    }

    private void changePurchaseStatus(@NonNull PurchaseResult result) throws IapException {
        try {
            // Uses the payment sequence from the verification result to identify the payment whose
            // status changes.
            service.changePurchaseStatus(result.getPaymentSeq(), "VERIFY_COMPLETED");
            IapLogger.debug("VerifyPurchaseTask",
                    "Purchase status changing was successful: " + result.getPaymentId());
            logProgress("CHANGE_PURCHASE_STATUS", "Purchase status changing was successful.");
        } catch (IapException e) {
            IapLogger.error("VerifyPurchaseTask", "Failed to change purchase status: " + e);
            logFailure("CHANGE_PURCHASE_STATUS", e);

            // 오류 코드가 104 인 경우에는 예외를 전달하지 않는다.
            if (e.getResult().getCode() != IapResult.CODE_ALREADY_CONSUMED) {
                throw e;
            }
        }
    }

    private void logProgress(@NonNull String operation, @NonNull String message) {
        // Progress entries include the purchase data but no result, unlike the failure entries.
        PurchaseLogger.log(service, operation, message, userId, purchase);
    }

    private void logFailure(@NonNull String operation, @NonNull IapException e) {
        PurchaseLogger.log(service, operation, e.getMessage(), userId, e.getResult(), purchase);
    }

}
