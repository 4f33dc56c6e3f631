package com.ixnevan.sdk.screensharing.api;

/**
 * A screen-sharing session handed to the host app by TVSessionCreationCallback. Start it once with a
 * configuration; stop ends it.
 */
public interface TVSession
{
	/**
	 * Set this before start to receive the end and error events.
	 */
	void setTVSessionCallback(TVSessionCallback callback);

	void start(TVSessionConfiguration configuration);

	void stop();
}
