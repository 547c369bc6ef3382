/*
 * Base of the payloads carried through the store's purchase flow: it holds an optional user ID and
 * extras, writes them with toJson, and getPayload turns that JSON into Base64 text. The JSONObject
 * constructor reads the same keys back, so it and toJson must keep the key names userId and extras
 * in step.
 */
package com.pridalio.android.iap.google;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The payload a purchase carries through the store's purchase flow: JSON, as Base64 text.
 */
abstract class PurchasePayload {
    @Nullable
    private final String userId;
    @Nullable
    private final String extras;

    PurchasePayload(@Nullable final String userId, @Nullable final String extras) {
        this.userId = userId;
        this.extras = extras;
    }

    PurchasePayload(@NonNull final JSONObject payload) {
        // A missing key gives null through the fallback, matching toJson, which leaves null fields
        // out.
        this.userId = payload.optString("userId", null);
        this.extras = payload.optString("extras", null);
    }

    @NonNull
    protected JSONObject toJson() throws JSONException {
        // putOpt skips null values, so a payload with no user ID and no extras writes {} rather
        // than null entries; being protected, this object can be extended by subclasses.
        return new JSONObject()
                .putOpt("userId", userId)
                .putOpt("extras", extras);
    }

    /**
     * @return the JSON text, or {@code null} if it cannot be written
     */
    @Nullable
    String toJsonString() {
        try {
            return toJson().toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * @return the Base64 text (NO_WRAP) that the purchase flow carries
     */
    @NonNull
    String getPayload() throws JSONException {
        // UTF-8 bytes with NO_WRAP, so the text carries no line breaks.
        return Base64.encodeToString(toJson().toString().getBytes(StandardCharsets.UTF_8),
                Base64.NO_WRAP);
    }

    @Nullable
    String getUserId() {
        return userId;
    }
}
