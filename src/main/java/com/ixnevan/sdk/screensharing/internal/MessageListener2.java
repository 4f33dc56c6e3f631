/*
 * Callback receiving a text message together with its sender's user name.
 */
package com.ixnevan.sdk.screensharing.internal;

public interface MessageListener2 {
	void onMessage(String userName, String message);
}
