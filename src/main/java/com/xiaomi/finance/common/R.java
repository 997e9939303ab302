package com.xiaomi.finance.common;

public final class R {
    public final static class string {
        public static final int app_name = 0x7f070004;
    }
}
