/*
 * Wi-Fi configuration fields and security kinds, each tied to an int code, mostly taken from
 * FeatureCode, with one SparseArray per enum for finding a constant by its code.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.util.SparseArray;

public enum WifiField {
    /**
     * Unknown uses the literal code 0 rather than a FeatureCode.
     */
    Unknown(0),
    SSID(FeatureCode.MWC_SSID),
    EncryptionType(FeatureCode.MWC_ENCRYPTION_TYPE),
    Password(FeatureCode.MWC_PASSWORD),
    ID(FeatureCode.MWC_IDENTIFIER);

    /**
     * Filled in the static block below, after all constants exist; if two constants shared a code,
     * the later one would win.
     */
    private static final SparseArray<WifiField> byCode = new SparseArray<WifiField>(values().length);

    static {
        WifiField values[] = values();
      
		for (WifiField e : values) {
             byCode.put(e.code, e);
        }
    }

    public enum Security {
        Any(FeatureCode.MWC_ANY),
        Open(FeatureCode.MWC_OPEN),
        WEP(FeatureCode.MWC_WEP),
        WPA_WPA2_PSK(FeatureCode.MWC_WPA_WPA2_PSK);

        private static final SparseArray<Security> byCode = new SparseArray<Security>(values().length);

        static {
            Security values[] = values();
            for (Security e : values) {
                byCode.put(e.code, e);
            }
        }

        private final int code;

        private Security(FeatureCode code) {
            this.code = code.getCode();
        }

        public final int getCode() {
            return this.code;
        }

        /**
         * Returns null for a code with no matching constant.
         */
        public static final Security fromCode(int code) {
            return byCode.get(code);
        }
    }

    private final int code;

    private WifiField(int code) {
        this.code = code;
    }

    private WifiField(FeatureCode code) {
        this.code = code.getCode();
    }

}
