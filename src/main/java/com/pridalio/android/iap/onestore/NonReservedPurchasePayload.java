/*
 * Holds the payload for a purchase made without a reservation: the product type code from the base
 * class, the product code stored in hexadecimal, and a hash of the user ID. It can be built from
 * raw values, from a parsed JSON object, or from a Base64 string of that JSON. It serializes back
 * by adding the keys "p" and "usr" to the base "pt". A user is checked by hashing a candidate ID
 * and comparing the result with the stored hash.
 */
package com.pridalio.android.iap.onestore;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.crypto.HashUtils;
import com.pridalio.android.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

class NonReservedPurchasePayload extends PurchasePayload {

    /**
     * 사용자 식별자를 Hash 처리한 값
     */
    private final String userHash;

    /**
     * 구매한 상품의 정보를 Hexadecimal 값으로 변환한 상품 코드
     */
    private final String productCode;

    NonReservedPurchasePayload(@NonNull String productType, @NonNull String productCode,
                               @NonNull String userId) {
        super(productType);
        // The decimal code is stored in hexadecimal, so "255" becomes "ff". A code that is not a
        // number becomes null.
        this.productCode = decimalToHex(productCode);
        userHash = HashUtils.hash(userId);
    }

    /**
     * 사용자 식별자와 이 객체 내에서 보관된 사용자 정보를 비교합니다.
     *
     * @param userId 사용자 식별자
     * @return 일치하면 {@code true}, 일치하지 않으면 {@code false}
     */
    boolean matchesUser(@NonNull String userId) {
        // A null or empty stored hash never matches, whatever ID is given.
        return !StringUtils.isNullOrEmpty(userHash)
                && userHash.equals(HashUtils.hash(userId));
    }

    @Nullable
    String getProductCode() {
        if (productCode == null) {
            return null;
        }
        // Converts the stored code back to decimal, so "ff" returns "255". A stored value that is
        // not valid hexadecimal returns null.
        return hexToDecimal(productCode);
    }

    @NonNull
    @Override
    public String toString() {
        return "NonReservedPurchasePayload: " + toDebugString();
    }

    @NonNull
    @Override
    protected JSONObject toJson() throws JSONException {
        // putOpt leaves out null values, so a null product code means the "p" key is absent from
        // the JSON.
        return super.toJson()
                .putOpt("p", productCode)
                .putOpt("usr", userHash);
    }

    NonReservedPurchasePayload(@NonNull JSONObject json) throws JSONException {
        super(json);
        // Both keys are required here, because getString throws JSONException when either key is
        // missing.
        this.productCode = json.getString("p");
        this.userHash = json.getString("usr");
    }

    NonReservedPurchasePayload(@NonNull String encodedJson) throws JSONException {
        // Decodes with NO_WRAP, the same flag that encode() uses.
        this(new JSONObject(new String(Base64.decode(encodedJson, Base64.NO_WRAP))));
    }

}
