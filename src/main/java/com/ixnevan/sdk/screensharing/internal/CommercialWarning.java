/*
 * Maps a numeric code to a commercial-use warning level: 59 and 299 give CommercialUseDetected,
 * 10801 gives CommercialUseSuspected, and any other code gives NoWarning, never Undefined.
 */
package com.ixnevan.sdk.screensharing.internal;

public enum CommercialWarning {

    Undefined,
    NoWarning,
    CommercialUseSuspected,
    CommercialUseDetected;


    public static CommercialWarning fromCode(int code) {
        switch (code) {
            case 59: return CommercialUseDetected;
            case 299: return CommercialUseDetected;
            case 10801: return CommercialUseSuspected;
            default: return NoWarning;
        }
    }

}
