/*
 * A dialog built as a view inside the screen-sharing widget rather than as a window. The setters
 * only store texts, resource ids, a content layout and a timeout. show() turns that state into
 * views through refreshViews and adds the dialog as a tracked view of the current session's
 * widget. Button clicks, and an expired timeout, go to DialogManager as button events tagged with
 * the id obtained at construction. dismiss() removes the dialog from both DialogManager and the
 * widget.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.sdk.screensharing.api.TVSession;

/**
 * A dialog view shown inside the session widget.
 * It displays a title, a message, an optional content layout and up to
 * 3 buttons (positive, negative, neutral). The negative button can count
 * down a timeout after which the dialog is answered negatively.
 */
public class ContentDialog extends LinearLayout implements Dialog {

	private String title = null;
	protected String message = null;
	protected String positiveText = null;
	protected String negativeText = null;
	protected String neutralText = null;
	/**
	 * For the title, the message and each button, a resource id above 0 wins over the string
	 * field; 0 means unset.
	 */
	private int titleResId, positiveResId, negativeResId, neutralResId;
	protected int messageResId;
	protected int dialogId;
	private View customView;
	private int contentLayoutId;
	/**
	 * Zero or below means the negative button has no countdown.
	 */
	private int timeoutSeconds = 0;
	/**
	 * Repeating countdown for the negative button, kept so that dismiss and a later refresh can
	 * cancel it.
	 */
	private ScheduledRunnable timer = null;

	public ContentDialog(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tv_widget_content_dialog, this);
		// The id links this dialog to its DialogManager entry and to every button event it sends.
		dialogId = DialogManager.getInstance().createDialogId();
	}

	@Override
	public void setTitle(int resId) {
		titleResId = resId;
	}

	@Override
	public void setTitle(String text) {
		title = text;
	}
	
	@Override
	public void setMessage(int resId) {
		messageResId = resId;
	}

	@Override
	public void setMessage(String text) {
		message = text;
	}

	@Override
	public void setPositiveButton(int resId) {
		positiveResId = resId;
	}

	@Override
	public void setPositiveButton(String text) {
		positiveText = text;
	}

	@Override
	public void setNegativeButton(int resId) {
		negativeResId = resId;
	}

	@Override
	public void setNegativeButton(String text) {
		negativeText = text;
	}

	@Override
	public void setNeutralButton(int resId) {
		neutralResId = resId;
	}

	@Override
	public void setNeutralButton(String text) {
		neutralText = text;
	}

	@Override
	public void setCancelable(boolean cancelable) {
	}

	@Override
	public void show() {
		// Views are filled only here, so setters called after show() have no effect until show()
		// runs again.
		refreshViews();
		TVSession session = ScreenSharingManager.getInstance().getSession();
		if (session != null) {
			OverlayWidget2 widget = ((ScreenSession)session).getController();
			if (widget != null) {
				widget.addTrackedView(ContentDialog.this);
			} else Logging.warning("TVContentDialog", "cannot show dialog - widget is null");
		} else Logging.warning("TVContentDialog", "cannot show dialog - session is null");
	}

	private void notifyButtonPressed(DialogButtonEvent.ButtonType resId) {
		// Each event carries this dialog's id and the pressed button type, so DialogManager can
		// tell which dialog answered.
		DialogManager.getInstance().handleButtonResult(new DialogButtonEvent("", dialogId, resId), ContentDialog.this);
	}

	private void refreshViews() {
		TextView titleView = (TextView)findViewById(R.id.tv_dialog_title);
		// With neither a title resource nor a title string set, the title and its separator are
		// hidden.
		if (titleResId > 0) {
			titleView.setText(titleResId);
		} else if (title != null) {
			titleView.setText(title);
		} else {
			titleView.setVisibility(View.GONE);
			findViewById(R.id.tv_dialog_separator_title).setVisibility(View.GONE);
		}
		
		TextView messageView = (TextView)findViewById(R.id.tv_dialog_message);
		if (messageResId > 0) {
			messageView.setText(messageResId);
		} else if (message != null) {
			messageView.setText(message);
		} else {
			messageView.setVisibility(View.GONE);
		}
		
		// A custom view takes precedence; otherwise contentLayoutId, if set, is inflated into the
		// container.
		if (customView != null) {
			ViewGroup layout = (ViewGroup)findViewById(R.id.tv_dialog_custom_container);
			layout.addView(customView);
		} else if (contentLayoutId > 0) {
			ViewGroup layout = (ViewGroup)findViewById(R.id.tv_dialog_custom_container);
			inflate(getContext(), contentLayoutId, layout);
		}

		//3 dialog buttons
		Button positiveButton = (Button)findViewById(R.id.tv_dialog_button_positive);
		Button neutralButton = (Button)findViewById(R.id.tv_dialog_button_neutral);
		Button negativeButton = (Button)findViewById(R.id.tv_dialog_button_negative);

		//buttons positive
		if ((positiveResId > 0) || (positiveText != null)) {
			// The separator beside the positive button is shown only if some other button will
			// also appear.
			if ((negativeResId > 0) || (neutralResId > 0) || (negativeText != null) || (neutralText != null)) {
				int res = R.id.tv_dialog_separator_but_neut_pos;
				View view = findViewById(res);
				if (view != null) view.setVisibility(View.VISIBLE);
			}
			positiveButton.setVisibility(View.VISIBLE);
			if (positiveResId > 0) {
				positiveButton.setText(positiveResId);
			} else {
				positiveButton.setText(positiveText);
			}

			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					notifyButtonPressed(DialogButtonEvent.ButtonType.Positive);
				}
			});
		}
		//buttons neutral
		if ((neutralResId > 0) || (neutralText != null)) {
			// The separator between the neutral and negative buttons is shown only when a negative
			// button exists.
			if ((negativeResId > 0) || (negativeText != null)) {
				int res = R.id.tv_dialog_separator_but_neg_neut;
				View view = findViewById(res);
				if (view != null) view.setVisibility(View.VISIBLE);
			}
			neutralButton.setVisibility(View.VISIBLE);
			if (neutralResId > 0) {
				neutralButton.setText(neutralResId);
			} else {
				neutralButton.setText(neutralText);
			}

			neutralButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					notifyButtonPressed(DialogButtonEvent.ButtonType.Neutral);
				}
			});
		}
		//buttons negative
		if ((negativeResId > 0) || (negativeText != null)) {
			negativeButton.setVisibility(View.VISIBLE);
			String text;
			if (negativeResId > 0) {
				// The label is resolved to a string here because the countdown appends the
				// remaining seconds to it.
				text = getResources().getString(negativeResId);
			} else {
				text = negativeText;
			}
			negativeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					notifyButtonPressed(DialogButtonEvent.ButtonType.Negative);
				}
			});

			if (timeoutSeconds > 0) {
				// Cancelling the previous timer keeps a repeated show() from running two
				// countdowns on the same button.
				if( timer != null ) {
				    timer.cancelTask();
				}
				timer = new ScheduledRunnable(new CountdownTask(timeoutSeconds, text, negativeButton));
				// The button starts as the label plus the full count, e.g. "Cancel (3)", and
				// CountdownTask rewrites it on each tick.
				timer.scheduleRepeating(1000);
				Logging.info("TVContentDialog", "TimeoutTimer started with " + timeoutSeconds + "s");
				String time = text + " (" + timeoutSeconds + ")";
				negativeButton.setText(time);
			} else {
				negativeButton.setText(text);
			}
		}
		
		//hide top button separator when no button is set
		if ((negativeResId == 0) && (negativeText == null) && (positiveResId == 0) && (positiveText == null) && (neutralResId == 0) && (neutralText == null)) {
			View view = findViewById(R.id.tv_dialog_separator_but_top);
			if (view != null) 
				view.setVisibility(View.GONE);
		}
	}

	@Override
	public void dismiss() {
		// The countdown is stopped first so that it cannot fire a Negative answer for a dialog
		// that is already gone.
		if( timer != null ) {
		    timer.cancelTask();
		}
		DialogManager.getInstance().removeDialog(dialogId);
		TVSession session = ScreenSharingManager.getInstance().getSession();
		if (session != null) {
			OverlayWidget2 widget = ((ScreenSession)session).getController();
			if (widget != null) {
				widget.removeTrackedView(ContentDialog.this);
			} else Logging.warning("TVContentDialog", "cannot dismiss dialog - widget is null");
		} else Logging.warning("TVContentDialog", "cannot dismiss dialog - session is null");
	}

	@Override
	public void setContentView(int layoutId) {
		contentLayoutId = layoutId;
	}

	public void setContentView(View view) {
		throw new UnsupportedOperationException("setContentView not supported in widgetcontentdialog");
	}

	@Override
	public int getButtonResult() {
		return dialogId;
	}

	/**
	 * Runs once per timer tick. With 3 seconds it shows 3, 2, 1 and 0 on four ticks; on the fourth
	 * the count drops to -1, so it answers Negative and dismisses.
	 */
	class CountdownTask implements Runnable {
		private int secondsLeft;
		private final String label;
		private final TextView button;

		private CountdownTask(int secondsLeft, String label, TextView button) {
			this.secondsLeft = secondsLeft;
			this.label = label;
			this.button = button;
		}

		@Override
		public void run() {
			if (secondsLeft >= 0) {
				final String text = label + " (" + secondsLeft + ")";
				// The text change goes through post so it is applied on the view's UI thread,
				// whatever thread runs the tick.
				button.post(new Runnable() {
					@Override
					public void run() {
						button.setText(text);
					}
				});
				secondsLeft--;
			}
			// Reached on the tick that shows 0; the answer and the dismiss run together on the
			// MAIN executor.
			if (secondsLeft < 0) {//sending negative button
				Logging.info("TVContentDialog", "Dialog timed out...");
				ExecutorType.MAIN.execute(new Runnable(){
					@Override
					public void run() {
						notifyButtonPressed(DialogButtonEvent.ButtonType.Negative);
						dismiss();
					}
				});
				// Cancelling stops further ticks, which would otherwise find the count still below
				// zero and answer again.
				if( ContentDialog.this.timer != null) {
					ContentDialog.this.timer.cancelTask();
				}
			}
		}
	}

	@Override
	public void setTimeout(int seconds) {
		// Read only when refreshViews runs, so it must be set before show().
		timeoutSeconds = seconds;
	}
}
