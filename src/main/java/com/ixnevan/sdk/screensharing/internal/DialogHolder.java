/*
 * Holds two static slots, the dialog factory and the dialog listener, both null until set. Code
 * that builds dialogs through getDialogFactory needs setDialogFactory to have run first; nothing
 * here synchronizes the slots.
 */
package com.ixnevan.sdk.screensharing.internal;

public class DialogHolder
{
    private static ConfirmationRegistry dialogFactory = null;

    public static final ConfirmationRegistry getDialogFactory()
    {
        return dialogFactory;
    }

    public static final void setDialogFactory(ConfirmationRegistry dialogFactory)
    {
        DialogHolder.dialogFactory = dialogFactory;
    }

    private static DialogListener dialogListener = null;

    public static final DialogListener getListener()
    {
        return dialogListener;
    }

    public static final void setListener(DialogListener dialogListener)
    {
        DialogHolder.dialogListener = dialogListener;
    }
}
