package com.lorvemex.android.sdk;

public final class R {
  private R() {}
}
