package com.weltavio.textblast;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 2130771968;

        private drawable() {}
    }
}
