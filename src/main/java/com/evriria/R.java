package com.evriria;

public final class R {
  private R() {}
}
