/*
 * Abstracts a dialog that is configured before show(): title, message and negative, neutral and
 * positive buttons, each settable from a resource id or plain text, plus cancelability, a timeout
 * in seconds and a custom layout. getButtonResult returns an int that BlockingDialog places in its
 * button event.
 */
package com.ixnevan.sdk.screensharing.internal;

public interface Dialog
{
    public abstract void setTitle(final int reshId);

    public abstract void setMessage(final String message);

    public abstract void setMessage(final int reshId);

    public void setCancelable(boolean cancelable);

    public void setTimeout(final int seconds);

    public abstract void setPositiveButton(String text);

    public abstract void setPositiveButton(final int reshId);

    public abstract void setNeutralButton(String text);

    public abstract void setNeutralButton(final int reshId);

    public abstract void setNegativeButton(String text);

    public abstract void setNegativeButton(final int reshId);

    public abstract void setTitle(String text);

    public abstract void setContentView(final int layoutResId);

    public abstract void show();

    public abstract void dismiss();

    public abstract int getButtonResult();
}
