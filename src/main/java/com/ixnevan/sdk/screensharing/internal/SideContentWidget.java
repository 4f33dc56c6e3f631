/*
 * A side panel that lists elements and places itself beside its parent widget. It goes on
 * whichever side of the parent faces the screen centre, and is centred vertically on the parent
 * where it fits. onMeasure caps its size to the screen space on that side. calculatePosition
 * measures the panel first, so it reads current sizes.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.View;

import com.ixnevan.sdk.screensharing.R;

public class SideContentWidget extends BaseContentWidget {
	public SideContentWidget(Context parent) {
		super(parent);
		// Replaces the base defaults with a list navigator and an overlay presenter.
		this.elementManager = new ListElementNavigator();
		this.visibilityHandler = new OverlayPresenter();
	}

	@Override
	public void calculatePosition(Point position) {
		OverlayWidget2 parent = getParentWidget();
		if (parent != null) {
			// Measures before positioning, so the getMeasuredWidth and getMeasuredHeight calls
			// below are current.
			measure(-2, -2);
			Point parentWidgetOffset = parent.getPosition();

			int widgetMiddle = parentWidgetOffset.x + parent.getMeasuredWidth() / 2;

			DisplayMetrics metrics = getResources().getDisplayMetrics();

			int xPos = getResources().getDimensionPixelSize(R.dimen.tv_content_horizontal_position_correction);

			// A parent in the left half puts the panel to its right. For example, on a 1080px
			// screen a parent at x=100 with width 200 has its middle at 200, below 540, so xPos =
			// correction + 300.
			if (widgetMiddle < metrics.widthPixels / 2)
				xPos += parentWidgetOffset.x + parent.getWidth();
			else {
				// Otherwise the panel sits left of the parent, separated by the correction.
				xPos = parentWidgetOffset.x - xPos - getMeasuredWidth();
			}

			int heightMiddle = parentWidgetOffset.y + parent.getMeasuredHeight() / 2;
			int yPos = 0;
			// Centres on the parent's vertical middle when half the panel fits both above and
			// below. If it overflows the bottom, the panel's bottom is pinned to the screen edge;
			// otherwise, when only the top is short, yPos stays 0.
			if (getMeasuredHeight() / 2 < heightMiddle && 
					metrics.heightPixels - heightMiddle >= getMeasuredHeight() / 2)
				yPos = heightMiddle - getMeasuredHeight() / 2;
			else {
				if (metrics.heightPixels - heightMiddle < getMeasuredHeight() / 2) {
					yPos = metrics.heightPixels - getMeasuredHeight();
				}

			}

			position.set(xPos, yPos);
		} else {
			position.set(0, 0);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = 0;
		int heightSize = 0;

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		widthSize = metrics.widthPixels;
		// Height is capped at the screen height less 100px.
		heightSize = metrics.heightPixels - 100;

		OverlayWidget2 parent = getParentWidget();
		if (parent != null) {
			Point parentWidgetOffset = parent.getPosition();

			int widgetRight = parentWidgetOffset.x + parent.getMeasuredWidth();

			// Width is the space on the parent's open side. For a 1080px screen: a parent spanning
			// 100 to 300 leaves 780 to the right, and a parent at x=800 leaves 800 to its left.
			if (widgetRight < metrics.widthPixels / 2)
				widthSize -= parentWidgetOffset.x + parent.getMeasuredWidth();
			else
				widthSize -= (metrics.widthPixels - parentWidgetOffset.x);
		}
		else {
			// Without a parent the width is fixed at 200px.
			widthSize = 200;
		}

		// Both specs share the mode taken from this constant, with the computed sizes as limits.
		int measureSpecMode = View.MeasureSpec.getMode(-2147483648);

		int measureSpecWidth = View.MeasureSpec.makeMeasureSpec(widthSize, measureSpecMode);
		int measureSpecHeight = View.MeasureSpec.makeMeasureSpec(heightSize, measureSpecMode);

		super.onMeasure(measureSpecWidth, measureSpecHeight);
	}
}
