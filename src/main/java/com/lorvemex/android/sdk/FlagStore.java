/*
 * Puts the flag under the namespace name as a JSON boolean, replacing any earlier entry.
 */
package com.lorvemex.android.sdk;

import java.util.Map;

public final class FlagStore {
  public static void putFlag(boolean isEnabled,
                      Map flags,
                      String namespaceName) {
    flags.put(namespaceName, new JsonValue.JsonBoolean(isEnabled));
  }
}
