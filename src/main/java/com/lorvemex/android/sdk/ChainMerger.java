package com.lorvemex.android.sdk;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

public final class ChainMerger {
  /**
   * Drops the last entry of first, then returns second's entries unchanged.
   */
  public static ArrayList mergeTail(Decoding.Backtrace first, Decoding.Backtrace second) {
    CollectionsKt.removeLastOrNull(Decoding.Backtrace.entries(first));
    return Decoding.Backtrace.entries(second);
  }
}
