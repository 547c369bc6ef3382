/*
 * Static helpers that build the payloads a purchase flow carries and parse them back from a
 * GooglePurchase. Parsing never throws: a JSONException or RuntimeException from the payload
 * constructors becomes null, so a purchase that carries the other kind of payload, or one that
 * does not parse, yields null. Non-reserved payloads can be read from either the purchase's
 * payload or its developer payload, and can also be built from the store's SkuDetails price.
 */
package com.pridalio.android.iap.google;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.iap.Purchase;
import com.pridalio.android.iap.google.billing.api.GooglePurchase;
import com.pridalio.android.iap.google.billing.api.SkuDetails;
import com.pridalio.android.util.StringUtils;

import org.json.JSONException;

/**
 * Makes the purchase payloads, and reads them back from the store's purchases.
 */
final class PayloadFactory {

    /**
     * Only static methods; the private constructor keeps the class from being instantiated.
     */
    private PayloadFactory() { /* do nothing. */ }

    /**
     * The payload of a reserved purchase; the product type rides in its extras.
     */
    @NonNull
    static ReservedPurchasePayload createReservedPayload(@NonNull final String appKey,
                                                         @NonNull final String productType,
                                                         @NonNull final String paymentSeq,
                                                         @NonNull final String userId) {
        return new ReservedPurchasePayload(appKey, userId, paymentSeq, productType);
    }

    /**
     * @return the reserved payload the purchase flow carried, or {@code null}
     */
    @Nullable
    static ReservedPurchasePayload reservedPayloadOf(@NonNull final GooglePurchase purchase) {
        try {
            return new ReservedPurchasePayload(purchase.getPayload());
        } catch (JSONException | RuntimeException e) {
            return null;
        }
    }

    /**
     * @return the non-reserved payload the purchase flow carried, or {@code null}
     */
    @Nullable
    static NonReservedPurchasePayload purchasePayloadOf(@NonNull final GooglePurchase purchase) {
        return nonReservedPayloadOf(purchase.getPayload());
    }

    /**
     * @return the non-reserved payload in the purchase's developer payload, or {@code null}
     */
    @Nullable
    static NonReservedPurchasePayload developerPayloadOf(@NonNull final GooglePurchase purchase) {
        // Same parsing as purchasePayloadOf, but the source is the developer payload rather than
        // the payload of the purchase flow.
        return nonReservedPayloadOf(purchase.getDeveloperPayload());
    }

    /**
     * A payload of the store's price for the user. No app key is known here.
     */
    @NonNull
    static NonReservedPurchasePayload createNonReservedPayload(@NonNull final Purchase product,
                                                               @NonNull final SkuDetails details,
                                                               @Nullable final String userId) {
        // Price and currency come straight from the store's SkuDetails, in micros, not from the
        // IAP server.
        return new NonReservedPurchasePayload(null, details.getPriceAmountMicros(),
                details.getPriceCurrencyCode(), userId);
    }

    /**
     * A payload of the store's price for the user whose ID the purchase flow carried as plain
     * text.
     *
     * @return the payload, or {@code null} if the purchase carries no user ID
     */
    @Nullable
    static NonReservedPurchasePayload createNonReservedPayload(
            @NonNull final Purchase product, @NonNull final SkuDetails details,
            @NonNull final GooglePurchase purchase) {
        // Null and empty payloads both give null; otherwise the raw payload text becomes the user
        // ID, e.g. a payload of user-42 gives a payload for user-42 at the store's price.
        return StringUtils.isNullOrEmpty(purchase.getPayload()) ? null
                : createNonReservedPayload(product, details, purchase.getPayload());
    }

    @Nullable
    private static NonReservedPurchasePayload nonReservedPayloadOf(@Nullable final String payload) {
        try {
            return new NonReservedPurchasePayload(payload);
        } catch (JSONException | RuntimeException e) {
            return null;
        }
    }
}
