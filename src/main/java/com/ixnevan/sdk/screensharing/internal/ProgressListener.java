/*
 * Callback reporting how much of a known total has been processed so far.
 */
package com.ixnevan.sdk.screensharing.internal;

public interface ProgressListener {
	public void onProgress(long progressed, long total);
}
