package com.miveza.analytics;

public final class R {
  private R() {}
}
