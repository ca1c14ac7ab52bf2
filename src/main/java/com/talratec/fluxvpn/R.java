package com.talratec.fluxvpn;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 0x7f040006;
        public static int ic_launcher_round = 0x7f040007;
        private drawable() {}
    }
}
