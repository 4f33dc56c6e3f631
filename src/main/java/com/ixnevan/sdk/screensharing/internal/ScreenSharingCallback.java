package com.ixnevan.sdk.screensharing.internal;

/**
 * Callback that receives the session status, the image stream and the stop request.
 */
public interface ScreenSharingCallback {
	public void setSessionListener(SessionStatus sessionStatus);

	public void stop2();
	
	public void setImageListener(StreamCommand stream);
}
