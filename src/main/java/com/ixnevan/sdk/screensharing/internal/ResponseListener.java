/*
 * Single-method callback that receives each session command message delivered to a listener.
 */
package com.ixnevan.sdk.screensharing.internal;

public interface ResponseListener {
	void onMessage(TeamViewerSessionCommand message);
}
