/*
 * Verifies a purchase that was made without a reservation. It first checks the payload's user hash
 * against the current user, then turns the payload's decimal product code into a product ID and
 * asks the client to verify. The base task supplies the steps around this: the product type check,
 * the status change and consumption.
 */
package com.pridalio.android.iap.onestore;

import androidx.annotation.NonNull;

import com.pridalio.android.iap.IapException;
import com.pridalio.android.iap.IapResult;
import com.pridalio.android.iap.PurchaseResult;
import com.pridalio.android.iap.onestore.client.api.PurchaseData;

class NonReservedPurchaseVerifyTask extends VerifyPurchaseTask<NonReservedPurchasePayload> {

    NonReservedPurchaseVerifyTask(OneStoreClient service,
                                  PurchaseData purchase, String userId,
                                  NonReservedPurchasePayload payload) {
        super(service, purchase, userId, payload);
    }

    @NonNull
    @Override
    PurchaseResult createPurchase(
            @NonNull OneStoreClient service,
            @NonNull PurchaseData purchase,
            @NonNull String userId,
            @NonNull NonReservedPurchasePayload payload) throws IapException {
        // The user check runs before any call to the client, so a purchase made by another user
        // never reaches store verification.
        verifyUserId(userId, payload);
        // getProductCode returns the decimal form, or null if the stored code is not valid
        // hexadecimal.
        final String productId = OneStoreClient.toProductId(payload.getProductCode());
        return service.verifyNonReservedPurchase(purchase, productId, userId);
    }

    private void verifyUserId(@NonNull String userId,
                              @NonNull NonReservedPurchasePayload payload) throws IapException {
        if (!payload.matchesUser(userId)) {
            // A user mismatch is reported with the generic unknown-error code, not a dedicated
            // code.
            throw new IapException(
                    IapResult.CODE_UNKNOWN_ERROR, "Purchase made with another user ID.");
        }
    }

}
