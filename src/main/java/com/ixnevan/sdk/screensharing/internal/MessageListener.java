/*
 * Callback receiving a value tagged with its system info type.
 */
package com.ixnevan.sdk.screensharing.internal;

public interface MessageListener {
	public void onMessage(SystemInfoType type, TypedValue msg);
}
