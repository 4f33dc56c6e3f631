/*
 * A LinearLayout whose content comes from tv_widget_content_waiting_view, inflated with this view
 * as root so the layout's views become its children.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.ixnevan.sdk.screensharing.R;

/**
 * Waiting view inflated from the tv_widget_content_waiting_view layout.
 */
public class WaitingView extends LinearLayout {

	public WaitingView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tv_widget_content_waiting_view, this);
	}
}
