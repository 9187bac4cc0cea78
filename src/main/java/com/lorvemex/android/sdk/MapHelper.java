/*
 * Builds a one-entry map from key to the value wrapped as a JSON string; the value parameter comes
 * first.
 */
package com.lorvemex.android.sdk;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class MapHelper {
  public static Map singletonMap(String value, String key) {
    return MapsKt.mapOf(TuplesKt.to(key, new JsonValue.JsonString(value)));
  }
}
