package com.ixnevan.sdk.screensharing.internal;

public class ScreenshotFileUtils {
	/**
	 * Callback to receive results in
	 */
	public static interface ResultCallback {
		public void onResult(boolean valid);
	}

	/**
	 * Check a file for a screenshot on a background thread
	 * @param path the path to the file
	 * @param callback the callback to receive the result on. If null, nothing happens.
	 */
	public static void checkFileAsync(final String path, final ResultCallback callback) {
		if (callback != null) {
			ExecutorType.CACHEDTHREADPOOL.execute(new Runnable() {
				@Override
				public void run() {
					boolean valid = isValidPath(path);
					callback.onResult(valid);
				}
			});
		}
	}

	/**
	 * Checks if the given path points to a valid file
	 * @param path the path to the file
	 * @return true on success, false for a null or empty path
	 */
	public static boolean isValidPath(String path) {
		if (path != null && !path.isEmpty()) {
			return FileChecker.checkPath(path);
		}
		return false;
	}
}
