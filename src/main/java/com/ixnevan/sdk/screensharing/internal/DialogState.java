/*
 * Extends ConnectionInfo with a priority and access key; valid only when priority is nonzero and
 * the base check passes.
 */
package com.ixnevan.sdk.screensharing.internal;

public class DialogState extends ConnectionInfo
{
    public int priority;
    public String accessKey;

    @Override public boolean isValid()
    {
        return priority != 0 && super.isValid();
    }

    public DialogState(String accessKey, String password)
    {
        super(accessKey, password);
        this.accessKey = accessKey;
    }
}
