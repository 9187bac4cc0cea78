package com.norreren;

public final class R {
  private R() {}
}
