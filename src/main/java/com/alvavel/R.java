package com.alvavel;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int full_screen = 2131231008;
        public static int play_pause = 2131231219;
        public static int sound_on_off = 2131231246;

        private drawable() {
        }
    }
}
