package com.lorvemex.android.sdk;

import java.util.ArrayList;
import java.util.Map;

public final class ParamRecorder {
  /**
   * Logs the expected name and type into result, then returns map's value, possibly null.
   */
  public static Object recordAndGet(
    String name,
    Class type,
    ArrayList result,
    Map map,
    String key
  ) {
    result.add(new Decoding.TypeDescription(name, type));
    return map.get(key);
  }
}
