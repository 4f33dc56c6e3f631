package com.ixnevan.sdk.screensharing.internal;

import android.view.View;

import java.util.List;

/**
 * Contract for moving keyboard focus between views of a layout.
 */
public interface ElementNavigator {
	/**
	 * Getter method for all elements.
	 *
	 * @return a list of elements on this layout
	 */
	public List<View> getElementList();

	/**
	 * Returns the self or a direct child that has keyboard focus.
	 *
	 * @return the current element or null if none
	 */
	public View getCurrentElement();

	/**
	 * Tries to assign the focus to the specified element.
	 *
	 * @param element
	 *      new pending focused view
	 * @return if the focus has been assigned
	 */
	public boolean focusElement(View element);

	/**
	 * Checks if the specified element can be focused.
	 *
	 * @param element
	 *      to check
	 * @return if view can be focused
	 */
	public boolean canFocus(View element);
}
