/*
 * Subclass builders fill this map, and MobillApi posts it as JSON.
 */
package com.pridalio.android.iap.mobill;

import java.util.HashMap;
import java.util.Map;

/**
 * The fields of a request body, sent as JSON.
 */
class MobillRequest {

  final Map<String, Object> fields = new HashMap<>();
}
