/*
 * Appends a type description of name and type to result, then reports whether the map holds key;
 * the description is added even when the key is absent.
 */
package com.lorvemex.android.sdk;

import java.util.ArrayList;
import java.util.Map;

public final class ParamChecker {
  public static boolean recordAndContains(String name,
                                       Class type,
                                       ArrayList result,
                                       Map map,
                                       String key) {
    result.add(new Digests.TypeDescription(name, type));
    return map.containsKey(key);
  }
}
