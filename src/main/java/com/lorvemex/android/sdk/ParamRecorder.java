/*
 * Records a type description, then returns the map's value for key, cast unchecked to the caller's
 * type, so a type mismatch only surfaces where the caller uses it.
 */
package com.lorvemex.android.sdk;

import java.util.ArrayList;
import java.util.Map;

public final class ParamRecorder {
  @SuppressWarnings("unchecked")
  public static <T> T recordAndGet(
    String name,
    Class type,
    ArrayList result,
    Map map,
    String key
  ) {
    result.add(new Digests.TypeDescription(name, type));
    return (T) map.get(key);
  }
}
