/*
 * An overlay widget at the bottom centre of the current activity's visible area; dropping a
 * WidgetSession on it stops the screen-sharing session. setup registers it with DragManager and
 * the ActivityProvider, and destroy undoes both. Hover state switches between two layouts, which
 * are re-inflated on the main executor. onStart and onResume hide the widget, and onStop moves it
 * back into place and shows it.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.R;

public class TrashWidget extends OverlayWidget2 implements DragTarget, ActivityProvider.ActivityListener, ScreenSharingListener
{
    /**
     * Set to null in destroy; computePosition copies it to a local and treats null as a closed
     * session.
     */
    private ActivityProvider activityHost;

    public TrashWidget(Context context, ActivityProvider activityHost)
    {
        super(context, R.layout.tv_overlay_session_trash, false);

        this.activityHost = activityHost;
        setup();
    }

    private void setup()
    {
        // Must be paired with removeDragSource in destroy(), or the handler keeps a reference to
        // this widget.
        DragManager.getInstance().addDragSource(this);

        // The offsets are symmetric: the x dimension sets both left and right, and the y dimension
        // sets both top and bottom.
        leftInset = getResources().getDimensionPixelSize(R.dimen.tv_session_trash_hitbox_offset_x);
        rightInset = leftInset;
        topInset = getResources().getDimensionPixelSize(R.dimen.tv_session_trash_hitbox_offset_y);
        bottomInset = topInset;

        activityHost.addListener(this);
    }

    @Override
    public void destroy()
    {
        DragManager.getInstance().removeDragSource(this);

        super.destroy();


        // Nulling the field before removeListener makes a second destroy skip the removal, and it
        // stops computePosition from placing the widget afterwards.
        ActivityProvider host = activityHost;
        activityHost = null;

        if (host != null)
        {
            host.removeListener(this);
        }
    }


    // -------------------------------------------------------------------------------------------------------------


    @Override
    public boolean accepts(ScreenOverlayListener dragListener)
    {
        // instanceof is false for null, so a null listener is rejected as well.
        return (dragListener instanceof WidgetSession);
    }

    @Override
    public void onDragEnter(ScreenOverlayListener dragListener)
    {
        setHovered(true);
    }

    @Override
    public void onDrop(ScreenOverlayListener dragListener)
    {
        setHovered(false);
        ScreenSharingManager.getInstance().stopSession();
    }

    @Override
    public void onDragLeave(ScreenOverlayListener dragListener)
    {
        setHovered(false);
    }

    @Override
    public void getBounds(Rect bounds)
    {
        getScreenBounds(bounds);
    }

    @Override
    public void setHovered(boolean hovered)
    {
        if (hovered)
        {
            setLayout(R.layout.tv_overlay_session_trash_hovered);
        }
        else
        {
            setLayout(R.layout.tv_overlay_session_trash);
        }
    }


    // -------------------------------------------------------------------------------------------------------------


    @Override
    public void show()
    {
        // Nothing is added when no position can be computed, that is when the host is gone or has
        // no activity.
        Point position = computePosition();
        if (position != null)
        {
            super.addToWindow(position.x, position.y);
        }
    }

    private Point computePosition()
    {
        Point position = null;

        ActivityProvider host = activityHost;
        if(host != null)
        {
            // Measuring first fills getMeasuredWidth and getMeasuredHeight, which are read below.
            measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int screenWidth = displayMetrics.widthPixels;

            Activity activity = host.getActivity();
            if (activity != null)
            {
                Window window = activity.getWindow();
                Rect contentRect = new Rect();
                window.getDecorView().getWindowVisibleDisplayFrame(contentRect);

                int contentTop = contentRect.top;
                int contentBottom = contentRect.bottom;
                int width = getMeasuredWidth();
                int height = getMeasuredHeight();

                // x centres the widget on the full display width. y is the visible frame height
                // minus the widget height plus the bottom inset. Example: width 1080, widget
                // 200x150, frame top 60 and bottom 1920, inset 30 gives x = (1080 - 200) / 2 = 440
                // and y = 1860 - 150 + 30 = 1740.
                position = new Point((screenWidth - width) / 2, (contentBottom - contentTop) - height + getBottomInset());
            }
            else
            {
                Logging.error("WidgetTrash", "no activity available");
            }
        }
        else
        {
            Logging.error("WidgetTrash", "Session already closed");
        }

        return position;
    }

    private void setLayout(final int layoutId)
    {
        // The inflater is fetched on the calling thread, while the view swap runs on the main
        // executor, because Android views must be changed on the UI thread.
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ExecutorType.MAIN.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // Clearing first keeps the previous layout from staying beneath the new one.
                removeAllViews();
                // Passing this widget as root attaches the inflated layout as its child.
                inflater.inflate(layoutId, TrashWidget.this);
            }
        });
    }

    @Override
    public void onStart()
    {
        // onResume calls this too, so both callbacks hide the widget.
        setVisibility(View.GONE);
    }

    @Override
    public void onStop()
    {
        // Recomputes the position each time instead of reusing the one from show; if none is
        // available, the widget stays hidden.
        Point position = computePosition();
        if (position != null)
        {
            moveTo(position.x, position.y);
            setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause()
    {
    }

    @Override
    public void onResume()
    {
        onStart();
    }


    // -------------------------------------------------------------------------------------------------------------


    @Override
    public void onActivityCreated(Activity activity)
    {

    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {

    }
}
