/*
 * A singleton that shows one progress dialog at a time and can be called from any thread.
 * showMessage and dismiss change the visible flag under the lock and post the dialog work to
 * ExecutorType.MAIN, where it runs under the same lock. A dismiss that comes after a show, but
 * before the show's runnable runs, clears visible, so that show is skipped. The ProgressDialog
 * interface separates this sequencing from the dialog itself.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.content.DialogInterface;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.R;

import java.util.TimerTask;

public class ProgressDialogController
{
  private static ProgressDialogController instance = null;
  private ProgressDialog dialog = new ContentProgressDialog();
  private TimerTask dismissTask = null;
  private int showCount = 0;
  private boolean visible = false;
  private DialogInterface.OnCancelListener cancelListener = null;
  private Object lock = new Object();
  private TimerTask autoDismissTask = new TimerTask()
  {
    @Override
    public void run()
    {
      ProgressDialogController.this.dismiss();
    }
  };

  private ProgressDialogController()
  {
  }

  public static ProgressDialogController getInstance()
  {
    // Creates the single instance on the first call.
    if (instance == null)
      instance = new ProgressDialogController();
    return instance;
  }

  public void dismiss()
  {
    synchronized (this.lock)
    {
      // Cleared at once, not on the main executor, so a queued show runnable that has not run yet
      // sees false and does nothing.
      this.visible = false;
    }
    ExecutorType.MAIN.execute(new Runnable()
    {
      @Override
      public void run()
      {
        synchronized (ProgressDialogController.this.lock)
        {
          ProgressDialogController.ProgressDialog localProgressDialog = ProgressDialogController.this.dialog;
          if ((localProgressDialog != null) && (localProgressDialog.isShowing()))
          {
            if (ProgressDialogController.this.dismissTask != null)
            {
              ProgressDialogController.this.dismissTask.cancel();
              ProgressDialogController.this.dismissTask = null;
            }
            try
            {
              localProgressDialog.dismiss();
            }
            catch (IllegalArgumentException localIllegalArgumentException)
            {
              Logging.error("TVProgressDialog", "onClick(): Dialog can't be dismissed. He is not attached to the window anymore");
            }
            // The stored listener is cleared after each dismissal of a shown dialog, so the next
            // show gets a no-op listener unless a new one is set.
            ProgressDialogController.this.cancelListener = null;
          }
        }
      }
    });
  }

  public final boolean isDialogShowing()
  {
    return this.dialog.isShowing();
  }

  public final void setOnCancelListener(DialogInterface.OnCancelListener paramOnCancelListener)
  {
    this.cancelListener = paramOnCancelListener;
    this.dialog.setCancelListener(paramOnCancelListener);
  }

  public void show()
  {
    // Shows the default connecting message with no format arguments.
    showMessage(R.string.tv_connectingPleaseWait, new Object[0]);
  }

  public void showMessage(final int paramInt, final Object... paramArrayOfObject)
  {
    // Any current dialog is dismissed before the new message is queued. Both steps go through
    // ExecutorType.MAIN in call order.
    synchronized (this.lock)
    {
      dismiss();
      this.visible = true;
      ExecutorType.MAIN.execute(new Runnable()
      {
        @Override
        public void run()
        {
          synchronized (ProgressDialogController.this.lock)
          {
            if (ProgressDialogController.this.visible)
            {
              ProgressDialogController.ProgressDialog localProgressDialog = ProgressDialogController.this.dialog;
              // Always sets a listener, replacing any left in the dialog from an earlier show with
              // the stored one or with a no-op.
              if (ProgressDialogController.this.cancelListener != null)
              {
                localProgressDialog.setCancelListener(ProgressDialogController.this.cancelListener);
              }
              else
              {
                localProgressDialog.setCancelListener(new DialogInterface.OnCancelListener()
                {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                  }
                });
              }
              localProgressDialog.setMessage(paramInt, paramArrayOfObject);
              localProgressDialog.show();
            }
          }
        }
      });
    }
  }

  public static abstract interface ProgressDialog
  {
    public abstract void dismiss();

    public abstract boolean isShowing();

    public abstract void setCancelListener(DialogInterface.OnCancelListener paramOnCancelListener);

    public abstract void setMessage(int paramInt, Object... paramArrayOfObject);

    public abstract void show();
  }

  /**
   * The progress dialog as a content dialog of the session widget, made anew for each show; its
   * cancel button cancels.
   */
  private static class ContentProgressDialog implements ProgressDialog
  {
    private Dialog current = null;
    private DialogInterface.OnCancelListener cancelListener = null;
    private int messageId;
    private Object[] args;

    @Override
    public void dismiss()
    {
      // current is cleared before dismissing, so isShowing turns false and a second call, such as
      // the cancel callback calling dismiss, does nothing.
      Dialog d = current;
      current = null;
      if (d != null)
        d.dismiss();
    }

    @Override
    public boolean isShowing()
    {
      return current != null;
    }

    @Override
    public void setCancelListener(DialogInterface.OnCancelListener listener)
    {
      cancelListener = listener;
    }

    @Override
    public void setMessage(int messageId, Object... args)
    {
      this.messageId = messageId;
      this.args = args;
    }

    @Override
    public void show()
    {
      Dialog d = DialogHolder.getDialogFactory().createDialog();
      d.setMessage(ContextHelper.getFormattedString(messageId, args));
      d.setNegativeButton(android.R.string.cancel);
      // Links the negative button's result to a callback that closes this dialog and then calls
      // the cancel listener with a null dialog argument.
      DialogManager.getInstance().register(new ResultCallback()
      {
        @Override
        public void onResult(Dialog sender)
        {
          dismiss();
          DialogInterface.OnCancelListener l = cancelListener;
          if (l != null)
            l.onCancel(null);
        }
      }, new DialogButtonEvent("", d.getButtonResult(), DialogButtonEvent.ButtonType.Negative));
      // current is set before show, so isShowing already returns true while the dialog is opening.
      current = d;
      d.show();
    }
  }
}
