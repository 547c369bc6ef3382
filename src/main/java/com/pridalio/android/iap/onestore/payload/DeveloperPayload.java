/*
 * Parses a developer payload string into a JSON object once, at construction.
 */
package com.pridalio.android.iap.onestore.payload;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The developer payload of a store purchase, read as JSON.
 */
public class DeveloperPayload {

    private final JSONObject json;

    public DeveloperPayload(@NonNull String json) throws JSONException {
        // Text that is not a JSON object throws JSONException.
        this.json = new JSONObject(json);
    }

}
