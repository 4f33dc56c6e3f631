/*
 * Copies the anchor of an observed SwipeState into an integer point and marks it dirty on each
 * notification.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.graphics.Point;
import android.graphics.PointF;

import java.util.Observable;
import java.util.Observer;

public class SwipeObserver implements Observer {
    private static final float DENSITY = ContextHelper.getResources().getDisplayMetrics().density;

    private boolean dirty;

    private SwipeState swipeState;
    private final Point point = new Point();

    private final void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    @Override
    public void update(Observable observable, Object data) {
        // The cast works only when registered on SwipeState observables; any other Observable
        // throws ClassCastException.
        swipeState = (SwipeState) observable;
        PointF anchor = swipeState.getAnchor();

        // The (int) cast truncates toward zero, so 12.9 becomes 12.
        point.x = (int)anchor.x;
        point.y = (int)anchor.y;

        setDirty(true);
    }
}
