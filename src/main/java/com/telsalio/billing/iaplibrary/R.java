package com.telsalio.billing.iaplibrary;

public final class R {
    private R() {
    }

    public static final class string {

        public static final int app_name = 2131099648;

        private string() {
        }
    }

    public static final class layout {
        public static final int activity_test = 2131034112;

        private layout() {
        }
    }
}
