package com.pridalio.android.iap.onestore;

import android.util.Base64;

import androidx.annotation.NonNull;

import com.pridalio.android.crypto.HashUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 구매 진행에 사용되는 페이로드 정보를 별도로 보관하는 클래스입니다.
 *
 */
class ReservedPurchasePayload extends PurchasePayload {

    /**
     * 구매 자격이 있는 사용자를 나타내는 식별자입니다.
     *
     */
    private final String userKey;

    /**
     * 특정 상품에 대응하는 식별자입니다.
     *
     */
    private final String productKey;

    /**
     * The raw user id is never kept. Only a hash of the app key and user id together is stored, so
     * one key binds both.
     */
    ReservedPurchasePayload(@NonNull String appKey,
                            @NonNull String productType, @NonNull String productKey,
                            @NonNull String userId) {
        super(productType);
        this.userKey = hashPayload(appKey, userId);
        this.productKey = productKey;
    }

    @NonNull
    private String hashPayload(@NonNull String appKey, @NonNull String userId) {
        // The values are joined with no separator before hashing, for example "app" + "user1"
        // hashes "appuser1".
        return HashUtils.hash(appKey + userId);
    }

    /**
     * 넘겨준 매개 변수를 통해 이 클래스가 같은 정보를 가지고 있는지 확인합니다.
     *
     * @param appKey 어플리케이션 키
     * @param userId 사용자 정보
     * @return 일치하면 {@code true}, 일치하지 않으면 {@code false}
     */
    boolean matches(@NonNull String appKey, @NonNull String userId) {
        // This is true only when both the app key and the user id match, since both went into the
        // one stored hash.
        return userKey.equals(hashPayload(appKey, userId));
    }

    @NonNull
    @Override
    protected JSONObject toJson() throws JSONException {
        // The keys "uk" and "ps" must stay in step with the JSON constructor below, or stored
        // payloads stop parsing.
        return super.toJson()
                .putOpt("uk", userKey)
                .putOpt("ps", productKey);
    }

    @NonNull
    public String getProductKey() {
        return productKey;
    }

    @NonNull
    @Override
    public String toString() {
        return "ReservedPurchasePayload: " + toDebugString();
    }

    /**
     * Throws JSONException when "uk" or "ps" is missing. The factory relies on this to tell
     * reserved payloads apart.
     */
    ReservedPurchasePayload(@NonNull JSONObject json) throws JSONException {
        super(json);
        this.userKey = json.getString("uk");
        this.productKey = json.getString("ps");
    }

    ReservedPurchasePayload(@NonNull String encodedJson) throws JSONException {
        this(new JSONObject(new String(Base64.decode(encodedJson, Base64.NO_WRAP))));
    }

}
