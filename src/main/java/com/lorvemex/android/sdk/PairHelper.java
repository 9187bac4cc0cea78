/*
 * Pairs the key with the value wrapped as a JSON string; the value parameter comes first.
 */
package com.lorvemex.android.sdk;

import kotlin.Pair;
import kotlin.TuplesKt;

public final class PairHelper {
  public static Pair toPair(String value, String key) {
    return TuplesKt.to(key, new JsonValue.JsonString(value));
  }
}
