package com.ixnevan.sdk.screensharing.internal;

import android.os.SystemClock;

class RateLimiter {
	/**
	 * Sending is limited both by unacknowledged sends and by a minimum gap between sends.
	 */
	private final int maxInFlight;
	private final long intervalMs;
	private long lastTimeMillis;
	private int sentCount = 0;
	private int acknowledgedCount = 0;

	public RateLimiter(int maxInFlight, long intervalMs) {
		this.maxInFlight = maxInFlight;
		this.intervalMs = intervalMs;
	}

	/**
	 * Whether sending is possible now without waiting.
	 */
	public final synchronized boolean canSend() {
		return hasRoomInWindow() && isDelayElapsed();
	}

	/**
	 * Waits until sending is possible.
	 */
	public final void waitUntilSendable() throws InterruptedException {
		synchronized (this) {
			if (!hasRoomInWindow()) {
				// Waits only once, so after a wakeup the window may still be full; callers should
				// recheck.
				wait();
			}
		}
		long delayMs = getRemainingDelay();
		if (delayMs > 0) {
			Thread.sleep(delayMs);
		}
	}

	public final synchronized int nextSequence() {
		return sentCount++;
	}

	public final synchronized int getLastSequence() {
		return sentCount;
	}

	public final synchronized void recordSendTime() {
		lastTimeMillis = SystemClock.uptimeMillis();
	}

	public final synchronized void onAcknowledged(int id) {
		// Acknowledgements that are not newer than the last one are ignored.
		if (id > acknowledgedCount) {
			acknowledgedCount = id;
			notifyAll();
		}
	}

	private boolean hasRoomInWindow() {
		return sentCount - acknowledgedCount < maxInFlight;
	}

	private boolean isDelayElapsed() {
		return getRemainingDelay() == 0;
	}

	private long getRemainingDelay() {
		long dt = SystemClock.uptimeMillis() - lastTimeMillis;
		long remainingDt = intervalMs - dt;
		// A remaining delay of more than intervalMs means the clock moved oddly, so no wait is
		// applied. Example: interval 100, 30 ms elapsed gives 70.
		return remainingDt <= 0 || remainingDt > intervalMs ? 0 : remainingDt;
	}
}
