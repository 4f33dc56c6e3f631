/*
 * Prefixes "s" and drops hyphens, e.g. "12-345-678" becomes "s12345678"; any result not nine
 * characters long returns the input unchanged.
 */
package com.ixnevan.sdk.screensharing.internal;

public class SessionIdHelper {
    public static String normalizeId(String tvid) {
        String normal = tvid;

        if (!normal.startsWith("s"))
            normal = "s" + normal;

        normal = normal.replace("-", "");

        if (normal.length() != 9)
            normal = tvid;

        return normal;
    }
}
