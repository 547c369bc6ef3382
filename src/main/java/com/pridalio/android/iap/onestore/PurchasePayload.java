/*
 * Base payload model that stores only the product type, as a code from 0 to 3. It provides the
 * conversions that the subclasses share: type string to code and back, decimal strings to
 * hexadecimal and back, JSON output under key "pt", and Base64 encoding of that JSON. Subclasses
 * extend toJson with their own keys. encode() and toDebugString() call the overridden toJson, so
 * they include those keys.
 */
package com.pridalio.android.iap.onestore;

import android.util.Base64;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 구매 진행에 필요한 복합적인 정보를 별도 모델로 보관한다.
 */
class PurchasePayload {

    /**
     * 상품 타입의 Code Number
     */
    private final int payloadType;

    /**
     * 구매정보 객체를 생성한다.
     *
     * @param productType 상품 타입
     */
    PurchasePayload(@NonNull String productType) {
        // An unknown type string throws IllegalArgumentException, so this constructor never
        // produces a code outside 0 to 3.
        payloadType = typeToCode(productType);
    }

    /**
     * Hexadecimal String 값을 Decimal String 값으로 변환한다.
     *
     * @param hexadecimal Hexadecimal String
     * @return Decimal String
     */
    @Nullable
    static String hexToDecimal(@NonNull String hexadecimal) {
        try {
            // Parses in radix 16, so "1a" returns "26". Invalid input prints the stack trace and
            // returns null instead of throwing.
            return new BigInteger(hexadecimal, 16).toString();
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
    }

    @IntRange(from = 0, to = 3)
    private static int typeToCode(@NonNull String productType) {
        // The mapping has to stay in step with codeToType, because stored codes are read back
        // through it: CONSUMABLE is 0, NON_CONSUMABLE 1, AUTO_RENEWABLE 2, NON_RENEWABLE 3.
        switch (productType) {
            case "CONSUMABLE":
                return 0;
            case "NON_CONSUMABLE":
                return 1;
            case "AUTO_RENEWABLE":
                return 2;
            case "NON_RENEWABLE":
                return 3;
            default:
                throw new IllegalArgumentException("Unknown product type.");
        }
    }

    @NonNull
    public String getType() {
        // A code read from JSON that lies outside 0 to 3 makes this throw
        // IllegalArgumentException.
        return codeToType(payloadType);
    }

    @Nullable
    String toDebugString() {
        try {
            // Pretty-prints the JSON with an indent of two spaces and returns null instead of
            // throwing.
            return toJson().toString(2);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @NonNull
    private static String codeToType(
            @IntRange(from = 0, to = 3) int code) {
        switch (code) {
            case 0:
                return "CONSUMABLE";
            case 1:
                return "NON_CONSUMABLE";
            case 2:
                return "AUTO_RENEWABLE";
            case 3:
                return "NON_RENEWABLE";
            default:
                throw new IllegalArgumentException("Unknown product number.");
        }
    }

    PurchasePayload(@NonNull JSONObject json) throws JSONException {
        // The code is taken as it is, with no range check, so an invalid value shows up only later
        // in getType.
        payloadType = json.getInt("pt");
    }

    /**
     * Decimal String 값을 Hexadecimal String 값으로 변환한다.
     *
     * @param decimal Decimal String
     * @return Hexadecimal String
     */
    @Nullable
    static String decimalToHex(@NonNull String decimal) {
        try {
            // BigInteger handles values beyond the long range; "26" returns "1a", and "-26"
            // returns "-1a".
            return new BigInteger(decimal).toString(16);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
    }

    @NonNull
    String encode() throws JSONException {
        // The compact JSON is Base64-encoded with NO_WRAP, so the string has no line breaks; the
        // parsing constructors decode it with the same flag.
        return Base64.encodeToString(toJson().toString().getBytes(), Base64.NO_WRAP);
    }

    @NonNull
    protected JSONObject toJson() throws JSONException {
        // The int type code is boxed and never null, so "pt" is always present.
        return new JSONObject()
                .putOpt("pt", payloadType);
    }
}
