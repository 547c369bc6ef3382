/*
 * Verifies a purchase that was reserved in advance. It first checks that the payload's user key
 * equals the hash of the client's app key combined with the given user ID. It then asks the client
 * to verify the purchase with the payload's product key. The base task supplies the type check,
 * the status change and consumption around these steps.
 */
package com.pridalio.android.iap.onestore;

import androidx.annotation.NonNull;

import com.pridalio.android.iap.IapException;
import com.pridalio.android.iap.IapResult;
import com.pridalio.android.iap.PurchaseResult;
import com.pridalio.android.iap.onestore.client.api.PurchaseData;

class ReservedPurchaseVerifyTask extends VerifyPurchaseTask<ReservedPurchasePayload> {

    ReservedPurchaseVerifyTask(OneStoreClient service, PurchaseData purchase, String userId,
                               ReservedPurchasePayload payload) {
        super(service, purchase, userId, payload);
    }

    @NonNull
    @Override
    PurchaseResult createPurchase(
            @NonNull OneStoreClient service,
            @NonNull PurchaseData purchase,
            @NonNull String userId,
            @NonNull ReservedPurchasePayload payload) throws IapException {
        // A payload created under a different app key or for a different user fails here, before
        // any verification call is made.
        verifyAppAndUser(service, userId, payload);
        // The product key comes straight from the payload, without the hexadecimal conversion that
        // the non-reserved path needs.
        return service.verifyReservedPurchase(purchase, payload.getProductKey());
    }

    private void verifyAppAndUser(@NonNull OneStoreClient service, @NonNull String userId,
                                  @NonNull ReservedPurchasePayload payload) throws IapException {
        if (!payload.matches(service.getAppKey(), userId)) {
            // A mismatch is reported with the generic unknown-error code.
            throw new IapException(
                    IapResult.CODE_UNKNOWN_ERROR, "Purchase made with another app or user ID.");
        }
    }

}
