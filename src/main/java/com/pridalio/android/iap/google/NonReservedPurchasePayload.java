package com.pridalio.android.iap.google;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Purchase payload for the non-reserved purchase.
 */
class NonReservedPurchasePayload extends PurchasePayload {
    /**
     * Price (in micros)
     */
    private final long priceAmountMicros;

    /**
     * Price currency (in ISO 4217 format)
     */
    @Nullable
    private final String priceCurrencyCode;

    /**
     * Constructor
     *
     * @param appKey            Application key
     * @param priceAmountMicros Price (in micros)
     * @param priceCurrencyCode Price currency (in ISO 4217 format)
     * @param userId            User ID
     */
    NonReservedPurchasePayload(@NonNull final String appKey, final long priceAmountMicros,
                               @Nullable final String priceCurrencyCode,
                               @Nullable final String userId) {
        super(userId, appKey);
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    @NonNull
    @Override
    protected JSONObject toJson() throws JSONException {
        // putOpt skips null values, so a null currency code leaves its key out. priceAmountMicros
        // is a primitive and is always written.
        return super.toJson()
                .putOpt("priceAmountMicros", this.priceAmountMicros)
                .putOpt("priceCurrencyCode", this.priceCurrencyCode);
    }

    /**
     * Gets the price (in micros).
     *
     * @return  Price (in micros)
     */
    public long getPriceAmountMicros() {
        return this.priceAmountMicros;
    }

    /**
     * Gets the price currency code (in ISO 4217 format).
     *
     * @return  Price currency code
     */
    @Nullable
    public String getPriceCurrencyCode() {
        return this.priceCurrencyCode;
    }

    @Override
    public String toString() {
        return "NonReservedPurchasePayload: " + toJsonString();
    }

    /**
     * JSON 구매 페이로드 정보로 생성한다.
     *
     * @param jsonObject 구매 페이로드 정보
     * @throws JSONException JSON 오류 발생시 예외 발생
     */
    NonReservedPurchasePayload(@NonNull final JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        // Both keys are required here; a missing key throws JSONException.
        this.priceAmountMicros = jsonObject.getLong("priceAmountMicros");
        this.priceCurrencyCode = jsonObject.getString("priceCurrencyCode");
    }

    /**
     * Base64로 인코딩된 구매 페이로드 정보로 생성한다.
     *
     * @param encodedPayload  인코딩된 구매 페이로드 정보
     * @throws JSONException    JSON 오류 발생시 예외 발생
     */
    NonReservedPurchasePayload(@NonNull final String encodedPayload) throws JSONException {
        // Expects Base64 without line breaks. Malformed Base64 throws IllegalArgumentException
        // from Base64.decode, not JSONException. The bytes are read in the platform default
        // charset, which is UTF-8 on Android.
        this(new JSONObject(new String(Base64.decode(encodedPayload, Base64.NO_WRAP))));
    }
}
