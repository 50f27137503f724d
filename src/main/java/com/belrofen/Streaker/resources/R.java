package com.belrofen.Streaker.resources;

public final class R {
    private R() {
    }

    public final static class xml {
        private xml() {
        }

        public final static int network_security_config = ((0x7f << 24) | (0x11 << 16) | (0x0000));
    }
}
