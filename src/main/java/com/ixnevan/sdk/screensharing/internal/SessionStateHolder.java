/*
 * Keeps a local and a remote TriState side by side, both Unknown from construction. Each setter
 * replaces only its own value, so the two states change independently.
 */
package com.ixnevan.sdk.screensharing.internal;

public class SessionStateHolder
{
    private HelperFuncs.TriState localState;
    private HelperFuncs.TriState remoteState;

    public SessionStateHolder()
    {
        localState = HelperFuncs.TriState.Unknown;
        remoteState = HelperFuncs.TriState.Unknown;
    }

    public void setLocalState(HelperFuncs.TriState newState)
    {
        this.localState = newState;
    }

    public void setRemoteState(HelperFuncs.TriState newState)
    {
        this.remoteState = newState;
    }
}
