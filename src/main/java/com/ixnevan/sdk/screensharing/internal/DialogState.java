package com.ixnevan.sdk.screensharing.internal;

public class DialogState extends SessionParams2
{
    public int priority;

    @Override public boolean isValid()
    {
        // A priority of 0 makes the state invalid regardless of the base checks.
        return priority != 0 && super.isValid();
    }

    protected DialogState()
    {
        super(null, null);
    }
}
