/*
 * Draws a bordered callout frame around a LinearLayout's children: four corners, top and bottom
 * edges, and left and right edges, one of which is split by an arrow. The arrow points toward the
 * overlay widget that the parent SideContentWidget belongs to. onMeasure sets fixed padding and
 * enlarges the measured size so the frame and arrow fit. onDraw places the arrow by comparing the
 * overlay's position with the parent's anchor point, then fills the inner area with the background
 * color before the children draw.
 */
package com.ixnevan.sdk.screensharing.internal.gui.widget.content;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.sdk.screensharing.internal.OverlayWidget2;
import com.ixnevan.sdk.screensharing.internal.SideContentWidget;

public class TVContentLayout extends LinearLayout
{
	/**
	 * Field initializers run after the LinearLayout constructor returns, so getResources is
	 * available; they run in textual order, so the size fields below can read these drawables.
	 */
	private final Drawable middleLeftDrawable = getResources().getDrawable( R.drawable.tv_content_middle_left );
	private final Drawable middleTopDrawable = getResources().getDrawable( R.drawable.tv_content_middle_top );
	private final Drawable middleRightDrawable = getResources().getDrawable( R.drawable.tv_content_middle_right );
	private final Drawable middleBottomDrawable = getResources().getDrawable( R.drawable.tv_content_middle_bottom );
	private final Drawable topLeftDrawable = getResources().getDrawable( R.drawable.tv_content_top_left );
	private final Drawable topRightDrawable = getResources().getDrawable( R.drawable.tv_content_top_right );
	private final Drawable bottomRightDrawable = getResources().getDrawable( R.drawable.tv_content_bottom_right );
	private final Drawable bottomLeftDrawable = getResources().getDrawable( R.drawable.tv_content_bottom_left );
	private final Drawable arrowLeftDrawable = getResources().getDrawable( R.drawable.tv_content_arrow_left );
	private final Drawable arrowRightDrawable = getResources().getDrawable( R.drawable.tv_content_arrow_right );

	/**
	 * Dimensions are truncated to whole pixels.
	 */
	private final int paddingLeft = (int) getResources().getDimension( R.dimen.tv_content_padding_left );
	private final int paddingTop = (int) getResources().getDimension( R.dimen.tv_content_padding_top );
	private final int paddingRight = (int) getResources().getDimension( R.dimen.tv_content_padding_right );
	private final int paddingBottom = (int) getResources().getDimension( R.dimen.tv_content_padding_bottom );

	/**
	 * Edge thickness comes from each edge drawable's intrinsic size; corners and arrows are
	 * stretched into bounds of that thickness.
	 */
	private final int leftWidth = middleLeftDrawable.getIntrinsicWidth();
	private final int topHeight = middleTopDrawable.getIntrinsicHeight();
	private final int rightWidth = middleRightDrawable.getIntrinsicWidth();
	private final int bottomHeight = middleBottomDrawable.getIntrinsicHeight();

	private final int totalWidth = leftWidth + rightWidth;
	/**
	 * Includes one arrow height so the arrow always fits between the top and bottom edges.
	 */
	private final int totalHeight = topHeight + bottomHeight + arrowLeftDrawable.getIntrinsicHeight();

	private final Rect frameRect = new Rect();
	private final Point anchorPoint = new Point();
	private final Paint backgroundPaint = new Paint();

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
	{
		// Padding is set before super measures the children so that they are laid out inside the
		// frame edges.
		setPadding( paddingLeft, paddingTop, paddingRight, paddingBottom );

		super.onMeasure( widthMeasureSpec, heightMeasureSpec );
		// Takes the larger of the children's measured height and totalHeight; for example,
		// children measuring 40 with a totalHeight of 60 give 60.
		final int h = MeasureSpec.makeMeasureSpec(
			( totalHeight > getMeasuredHeight() ) ? totalHeight : getMeasuredHeight(),
			MeasureSpec.getMode( heightMeasureSpec ) );
		setMeasuredDimension(
			MeasureSpec.makeMeasureSpec(
				( totalWidth > getMeasuredWidth() ) ? totalWidth : getMeasuredWidth(),
				MeasureSpec.getMode( widthMeasureSpec ) ), h );
	}

	public TVContentLayout( Context context )
	{
		super( context );
		initPaint();
	}

	public TVContentLayout( Context context, final AttributeSet attrs )
	{
		super( context, attrs );
		initPaint();
	}

	public TVContentLayout( Context context, final AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );
		initPaint();
	}

	private void initPaint()
	{
		backgroundPaint.setColor( getResources().getColor( R.color.tv_content_bg_color ) );
		backgroundPaint.setStyle( Paint.Style.FILL );
	}

	@Override
	public void onDraw( Canvas canvas )
	{
		// The parent must be a SideContentWidget; any other parent throws ClassCastException here.
		final SideContentWidget parent = (SideContentWidget) getParent();

		setPadding( paddingLeft, paddingTop, paddingRight, paddingBottom );

		final int w = getMeasuredWidth();
		final int h = getMeasuredHeight();
		// b is the x where the right edge column starts, and r is the y where the bottom row
		// starts.
		final int b = w - rightWidth;
		final int r = h - bottomHeight;

		topLeftDrawable.setBounds( 0, 0, leftWidth, topHeight );
		topLeftDrawable.draw( canvas );
		topRightDrawable.setBounds( b, 0, w, topHeight );
		topRightDrawable.draw( canvas );
		bottomLeftDrawable.setBounds( 0, r, leftWidth, h );
		bottomLeftDrawable.draw( canvas );
		bottomRightDrawable.setBounds( b, r, w, h );
		bottomRightDrawable.draw( canvas );
		middleTopDrawable.setBounds( leftWidth, 0, b, topHeight );
		middleTopDrawable.draw( canvas );
		middleBottomDrawable.setBounds( leftWidth, r, b, h );
		middleBottomDrawable.draw( canvas );

		// Without an overlay, only the corners and the top and bottom edges are drawn; side edges,
		// arrow and background are skipped.
		final OverlayWidget2 overlay = parent.getParentWidget();
		if ( null != overlay )
		{
			// Fills anchorPoint, which is compared below with the overlay's position to place the
			// arrow.
			parent.calculatePosition( anchorPoint );
			// Center the arrow on the overlay, clamped between the top and bottom edges.
			int top = overlay.getPosition().y - anchorPoint.y + overlay.getHeight() / 2
				- arrowLeftDrawable.getIntrinsicHeight() / 2;
			// Example: overlay y 300, anchor y 200, overlay height 80 and arrow 20 give top 130;
			// with h 120 and bottomHeight 16, bottom 150 exceeds 104, so top becomes 84 and bottom
			// 104.
			if ( top < topHeight )
				top = topHeight;
			int bottom = top + arrowLeftDrawable.getIntrinsicHeight();
			if ( bottom > h - bottomHeight )
			{
				top = h - bottomHeight - arrowLeftDrawable.getIntrinsicHeight();
				bottom = h - bottomHeight;
			}

			// The arrow goes on the left edge when the overlay's x lies left of the anchor,
			// otherwise on the right; the edge carrying the arrow is drawn as two segments, above
			// and below it.
			final boolean leftArrow = overlay.getPosition().x < anchorPoint.x;
			if ( leftArrow )
			{
				arrowLeftDrawable.setBounds( 0, top, leftWidth, bottom );
				arrowLeftDrawable.draw( canvas );
				middleLeftDrawable.setBounds( 0, topHeight, leftWidth, top );
				middleLeftDrawable.draw( canvas );
				middleLeftDrawable.setBounds( 0, bottom, leftWidth, h - bottomHeight );
				middleLeftDrawable.draw( canvas );
				middleRightDrawable.setBounds( b, topHeight, w, h - bottomHeight );
				middleRightDrawable.draw( canvas );
			}
			else
			{
				arrowRightDrawable.setBounds( b, top, w, bottom );
				arrowRightDrawable.draw( canvas );
				middleLeftDrawable.setBounds( 0, topHeight, leftWidth, h - bottomHeight );
				middleLeftDrawable.draw( canvas );
				middleRightDrawable.setBounds( b, topHeight, w, top );
				middleRightDrawable.draw( canvas );
				middleRightDrawable.setBounds( b, bottom, w, h - bottomHeight );
				middleRightDrawable.draw( canvas );
			}

			// The fill covers only the area inside the edges and is drawn before super.onDraw, so
			// content paints over it.
			frameRect.set( leftWidth, topHeight, b, h - bottomHeight );
			canvas.drawRect( frameRect, backgroundPaint );
		}
		super.onDraw( canvas );
	}
}
