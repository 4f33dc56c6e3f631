/*
 * Holds one session's ids, names, token, secret and flags.
 */
package com.ixnevan.sdk.screensharing.internal;

public class SessionData {
    public int sessionType = 0;

    public String sessionName = "";
    public String accountName = "";

    public int accountId = 0;
    public int sessionId = 0;
    public int remoteId = 0;
    public String remoteAlias = "";
    public int state = 0;

    public String token = null;
    byte[] secret = null;
    public int flags = 0;
    public int version = 0;
    public String url = "";

    public final boolean isSecure() {
        // Tests bit 0 only: flags 3 gives true, flags 2 gives false.
        return (this.flags & 1) != 0;
    }

    public final void reset() {
        // Clears only state, token and secret; ids, names, flags and url stay.
        this.state = 0;
        this.token = null;
        this.secret = null;
    }
}
