package com.melteno.iap.googleplay;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }
        public static int dlg_iab_not_support = 2131886284;
        public static int dlg_iab_notice = 2131886285;
        public static int dlg_iab_ok = 2131886286;
    }
}
