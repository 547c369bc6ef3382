/*
 * Static helpers that create and parse purchase payloads. Reserved payloads are built from an app
 * key, a type, a product key and a user. Non-reserved payloads are built from a type, a decimal
 * product sequence and a user, either directly, from product details, or from a queried product
 * plus its product info. Parsing reads the purchase's developer payload string as a reserved,
 * non-reserved or generic DeveloperPayload. Each parser returns null when the string is absent or
 * its JSON cannot be read, so callers branch on null instead of catching.
 */
package com.pridalio.android.iap.onestore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.iap.ProductDetails;
import com.pridalio.android.iap.Purchase;
import com.pridalio.android.iap.onestore.client.api.ProductInfo;
import com.pridalio.android.iap.onestore.client.api.PurchaseData;
import com.pridalio.android.iap.onestore.payload.DeveloperPayload;

import org.json.JSONException;

/**
 * 구매에 필요한 페이로드 데이터를 생성 및 변환을 담당하는 펙토리 클래스입니다.
 *
 */
class PurchasePayloadFactory {

    @NonNull
    static ReservedPurchasePayload createReservedPayload(
            @NonNull String appKey, @NonNull String productType,
            @NonNull String productKey, @NonNull String userId) {
        // The constructor hashes the app key and user ID together, and only that hash is kept.
        return new ReservedPurchasePayload(appKey, productType, productKey, userId);
    }

    /**
     * JSON 문자열에서 구매에 필요한 정보를 생성합니다.
     * 문자열의 형태나 JSON 형태에 문제가 있으면 {@code null}을 반환합니다.
     *
     * @param encodedJson 구매에 필요한 정보를 담은 JSON 문자열
     * @return 구매 페이로드 정보
     */
    @Nullable
    private static ReservedPurchasePayload parseReservedPayload(@NonNull String encodedJson) {
        try {
            // Only JSONException is turned into null; any other exception raised while decoding
            // passes to the caller.
            return new ReservedPurchasePayload(encodedJson);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    static DeveloperPayload extractPayload(PurchaseData purchase) {
        // A purchase with no developer payload returns null without any parsing.
        if (purchase.getDeveloperPayload() == null) {
            return null;
        }

        try {
            return new DeveloperPayload(purchase.getDeveloperPayload());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    static ReservedPurchasePayload getReservedPayload(PurchaseData purchase) {
        final String payload = purchase.getDeveloperPayload();
        if (payload == null) {
            return null;
        }

        // A payload without "uk" or "ps", such as a non-reserved one, fails getString and comes
        // back as null. UpdatePurchaseTask treats that null as a purchase without a reservation.
        return parseReservedPayload(payload);
    }

    @Nullable
    static NonReservedPurchasePayload getNonReservedPayload(PurchaseData purchase) {
        final String payload = purchase.getDeveloperPayload();
        if (payload == null) {
            return null;
        }

        // As for reserved payloads, null is returned both for a missing string and for JSON that
        // lacks the non-reserved keys.
        return parseNonReservedPayload(payload);
    }

    @NonNull
    static NonReservedPurchasePayload createNonReservedPayload(
            @NonNull String productType, @NonNull String productCode, @NonNull String userId) {
        return new NonReservedPurchasePayload(productType, productCode, userId);
    }

    @NonNull
    static NonReservedPurchasePayload createNonReservedPayloadFromDetails(
            @NonNull ProductDetails productDetails, @NonNull String userId) {
        final String productType = productDetails.getType();
        // The numeric sequence becomes a decimal string, which the payload stores in hexadecimal,
        // so 255 becomes "255" and then "ff".
        final String productCode = String.valueOf(productDetails.getProductSeq());
        return createNonReservedPayload(productType, productCode, userId);
    }

    @NonNull
    static NonReservedPurchasePayload createNonReservedPayloadFromPurchase(
            @NonNull Purchase purchase, @NonNull ProductInfo details,
            @NonNull String userId) {
        // Converts the purchase and product info into ProductDetails and reuses the details path,
        // so both routes build a payload in the same way.
        final ProductDetails productDetails = OneStoreClient.toProductDetails(purchase, details);
        return createNonReservedPayloadFromDetails(productDetails, userId);
    }

    /**
     * JSON 문자열에서 구매에 필요한 정보를 생성합니다.
     * 문자열의 형태나 JSON 형태에 문제가 있으면 {@code null}을 반환합니다.
     *
     * @param encodedJson 구매에 필요한 정보를 담은 JSON 문자열
     * @return 구매 페이로드 정보
     */
    @Nullable
    static NonReservedPurchasePayload parseNonReservedPayload(@NonNull String encodedJson) {
        try {
            // Any JSONException is printed and becomes null, which callers read as "no usable
            // payload".
            return new NonReservedPurchasePayload(encodedJson);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

}
