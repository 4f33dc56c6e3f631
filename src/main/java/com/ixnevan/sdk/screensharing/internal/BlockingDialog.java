/*
 * Shows a dialog that cannot be cancelled and blocks the calling thread until its negative button
 * callback fires. The constructors build and configure the dialog through the shared factory.
 * showAndWait posts registration and display to the MAIN executor, then waits on responseLock
 * until dialogNegative sets responded. If the caller is the thread that runs MAIN tasks, the
 * posted task cannot run during the wait.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;

public class BlockingDialog
{
    private Dialog dialog;

    /**
     * Guards responded and carries the wait and notify between showAndWait and dialogNegative.
     */
    private final Object responseLock = new Object();

    private boolean responded = false;

    public BlockingDialog(final int titleResId, final int messageResId, final int negativeButtonResId)
    {
        // DialogHolder must already hold a factory, or this call fails on null.
        dialog = DialogHolder.getDialogFactory().createDialog();

        // The user cannot back out, so the negative button is the only way the wait ends.
        dialog.setCancelable(false);
        dialog.setTitle(titleResId);
        dialog.setMessage(messageResId);
        dialog.setNegativeButton(negativeButtonResId);
    }

    public BlockingDialog(final int titleResId, final String message, final int negativeButtonResId)
    {
        // The zero message id is set first and then replaced by the text message.
        this(titleResId, 0, negativeButtonResId);
        dialog.setMessage(message);
    }

    public void showAndWait()
    {
        synchronized (responseLock) {
            // Reset before posting, so a response from an earlier showing cannot end this wait.
            responded = false;
        }

        ExecutorType.MAIN.execute(new Runnable()
        {
            @Override public void run()
            {
                // The event carries the name of the dialogNegative field below and the dialog's
                // button result.
                DialogButtonEvent event = new DialogButtonEvent("dialogNegative", dialog.getButtonResult(), DialogButtonEvent.ButtonType.Negative);
                DialogHolder.getDialogFactory().register(BlockingDialog.this, event);

                dialog.show();
            }
        });

        synchronized (responseLock) {
            try {
                // The flag records a response even if it arrives before this wait starts.
                while (!responded) {
                    responseLock.wait();
                }
            }
            catch (InterruptedException e) {
                Logging.error("TVBlockingDialog", "runResponse(): Interrupt Exception on waiting");
            }
        }
    }

    /**
     * Sets the flag and wakes every waiter under the lock, then dismisses the dialog.
     */
    public ResultCallback dialogNegative = new ResultCallback()
    {
        @Override public void onResult(Dialog dialog)
        {
            synchronized (responseLock) {
                responded = true;
                responseLock.notifyAll();
            }

            dialog.dismiss();
        }
    };
}
