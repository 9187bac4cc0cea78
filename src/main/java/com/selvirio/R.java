package com.selvirio;

public final class R {
    private R() {
    }
}
