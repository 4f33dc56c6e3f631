/*
 * Shows a draggable session icon in an overlay window that follows the host activity's lifecycle
 * through ActivityProvider callbacks. The icon is added at its last position when the activity
 * pauses and hidden when it resumes. When an activity is destroyed, the icon's vertical position
 * is saved as a fraction of the activity height. Once the next activity has been laid out, the
 * icon snaps to the left or right edge at that same fraction.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.R;

import java.lang.ref.WeakReference;

public class WidgetSession extends OverlayWidget
        implements ScreenOverlayListener, ActivityProvider.ActivityListener {

    public WidgetSession(Context context, ActivityProvider activityHost) {
        super(context, R.layout.tv_overlay_session);
        mActivityHost = activityHost;

        // The insets come from the hitbox offset dimensions and are equal left and right, and
        // equal top and bottom; the positions computed below let the window overhang the edges by
        // these amounts.
        leftInset = context.getResources().getDimensionPixelOffset(R.dimen.tv_session_overlay_hitbox_offset_x);
        rightInset = leftInset;
        topInset = context.getResources().getDimensionPixelOffset(R.dimen.tv_session_overlay_hitbox_offset_y);
        bottomInset = topInset;

        // Only destroy undoes this registration, so destroy must be called to stop activity
        // callbacks.
        mActivityHost.addListener(this);
    }

    @Override
    public void destroy() {
        super.destroy();

        ActivityProvider activityHost = mActivityHost;
        mActivityHost = null;
        if (activityHost != null) {
            activityHost.removeListener(this);
        }
    }

    @Override
    protected void applyWindowFlags(boolean buttonsActive) {
        super.applyWindowFlags(buttonsActive);
        int windowFlags = 0;
        // FLAG_LAYOUT_NO_LIMITS lets the window extend outside the screen, where the negative and
        // overhanging positions below put it.
        windowFlags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        this.windowFlags |= windowFlags;
    }

    private boolean touchActive = false;
    private boolean wasDragged = false;

    @Override
    protected boolean consumeTouchDown(MotionEvent motionEvent) {
        touchActive = true;
        wasDragged = false;
        return super.consumeTouchDown(motionEvent);
    }

    @Override
    protected boolean consumeTouchMove(MotionEvent motionEvent) {
        super.consumeTouchMove(motionEvent);
        // Keeps the finger at the same offset inside the icon, and the move counts as consumed
        // even if super declines it.
        moveTo((int) motionEvent.getRawX() - touchOffset.x, (int) motionEvent.getRawY() - touchOffset.y);
        return true;
    }

    @Override
    protected boolean consumeTouchUp(MotionEvent motionEvent) {
        touchActive = false;
        // wasDragged is set only when an activity is destroyed during a touch; drops are then
        // disabled while super handles touch-up and enabled again afterwards.
        if (wasDragged)
            DragManager.getInstance().disableDrop();

        boolean b = super.consumeTouchUp(motionEvent);

        if (wasDragged)
            DragManager.getInstance().enableDrop();

        return b;
    }

    @Override
    public void show() {
        measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Places the icon at the right edge: a width of 1080, a measured width of 200 and an inset
        // of 20 give x = 900.
        int x = getResources().getDisplayMetrics().widthPixels - getMeasuredWidth() + getRightInset();
        int y = (int) getResources().getDimension(R.dimen.tv_session_overlay_icon_initial_y) - getTopInset();

        super.addToWindow(x, y);
    }

    @Override
    protected CancelableTimerTask onStop() {
        return new WindowSnapTask(this);
    }

    @Override
    public int getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels - getWidth() + getRightInset();
    }

    @Override
    public int getScreenHeight() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Without an activity, the top defaults to 50 and the bottom to the display height. With
        // one, the visible display frame is used: a frame from 75 to 2000, a height of 150 and an
        // inset of 20 give 1795.
        int topOffset = 50;
        int bottomOffset = dm.heightPixels;

        if (mActivityHost != null) {
            Activity activity = mActivityHost.getActivity();
            if (activity != null) {
                Window window = activity.getWindow();
                Rect visFrame = new Rect();
                window.getDecorView().getWindowVisibleDisplayFrame(visFrame);

                topOffset = visFrame.top;
                bottomOffset = visFrame.bottom;
            }
        }

        return bottomOffset - topOffset - getHeight() + getBottomInset();
    }

    @Override
    public void onPause() {
        addToWindow(position.x, position.y);
    }

    @Override
    public void onResume() {
        hide();
    }

    private float progressRatio = 0;

    private void applyVerticalPosition(final int rootViewHeight) {
        int y = getScreenHeight(); // bottom
        int x;
        // Snaps horizontally: an x at or below 0 goes to -leftInset, and any other x goes to the
        // right edge.
        if (position.x <= 0) { // left
            x = 0 - getLeftInset();
        } else {
            x = getScreenWidth();
        }
        // Restores the saved fraction: ratio 0.25, a root height of 1800 and an icon height of 200
        // give yFill = 400. Values below -topInset are clamped to it, and values beyond the bottom
        // limit keep that limit.
        int yFill = (int) (progressRatio * (rootViewHeight - getHeight()));

        if (yFill < 0 - getTopInset()) {
            y = 0 - getTopInset();
        } else if (yFill <= y) {
            y = yFill;
        }

        if (x != position.x || y != position.y) {
            moveTo(x, y);
        }

        stopTimer();
        // The ratio is used once: a later call without a new onActivityDestroyed computes yFill as
        // 0.
        progressRatio = 0;
    }


    private ActivityProvider mActivityHost;

    @Override
    public void onActivityCreated(final Activity activity) {
        // Defer until the current message has been handled
        Handler handler = new Handler();
        // Posting to a Handler on the calling thread's looper delays positioning until the current
        // message is done; that thread must have a Looper.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (activity == null) {
                    Logging.error("WidgetSession", "onActivityResumed: no activity");
                    applyVerticalPosition(0);
                    return;
                }
                Window window = activity.getWindow();
                if (window == null) {
                    applyVerticalPosition(0);
                    return;
                }
                View rootView = window.peekDecorView();
                if (rootView == null) {
                    applyVerticalPosition(0);
                    return;
                }
                final int rootViewHeight = rootView.getHeight();
                // A height of 0 means the root view is not laid out yet, so positioning waits for
                // the next global layout, and the listener removes itself so it runs once.
                if (rootViewHeight > 0) {
                    applyVerticalPosition(rootViewHeight);
                    return;
                } else {
                    final ViewTreeObserver treeObserver = rootView.getViewTreeObserver();
                    if (treeObserver == null) {
                        applyVerticalPosition(rootViewHeight);
                        return;
                    }
                    // The listener holds the root view only weakly; if the view has been collected
                    // by the time layout runs, nothing happens.
                    final WeakReference<View> reference = new WeakReference<View>(rootView);
                    ViewTreeObserver.OnGlobalLayoutListener l = new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            View rootView = reference.get();
                            if (rootView != null) {
                                ViewTreeObserver vto = rootView.getViewTreeObserver();
                                if (vto != null) {
                                    vto.removeGlobalOnLayoutListener(this);
                                }
                                applyVerticalPosition(rootView.getHeight());
                            }
                        }
                    };
                    treeObserver.addOnGlobalLayoutListener(l);
                }
            }
        });
    }

    // Remember the vertical position as a ratio of the activity height
    @Override
    public void onActivityDestroyed(Activity activity) {
        // A destroy during an active touch marks the gesture as a drag, which consumeTouchUp then
        // handles.
        if (touchActive)
            wasDragged = true;

        int height = 0;
        if (activity == null)
            Logging.error("WidgetSession", "onActivityPaused: no activity");
        else {
            Window window = activity.getWindow();
            if (window != null) {
                View rootView = window.getDecorView();
                if (rootView != null)
                    height = rootView.getHeight();
            }
        }

        // Saves position.y as a fraction of the travel range: y 400, an activity height of 1800
        // and an icon height of 200 give 400 / 1600 = 0.25. A missing activity or a range of 0 or
        // less stores 0.
        int maxHeight = height - getHeight();
        if (maxHeight <= 0) {
            progressRatio = 0;
            return;
        }

        progressRatio = ((float) position.y) / maxHeight;
    }
}
