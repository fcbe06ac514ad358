package com.dorrobex.zalrerex;

public final class R {
    public static final class string {
        public static final int app_name = 2131034133;
    }
}
