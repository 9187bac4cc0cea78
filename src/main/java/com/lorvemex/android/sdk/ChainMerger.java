/*
 * Removes the first backtrace's last entry in place, if any, and returns the second backtrace's
 * entries.
 */
package com.lorvemex.android.sdk;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

public final class ChainMerger {
  public static ArrayList mergeTail(Digests.Backtrace first, Digests.Backtrace second) {
    CollectionsKt.removeLastOrNull(first.getEntries());
    return second.getEntries();
  }
}
