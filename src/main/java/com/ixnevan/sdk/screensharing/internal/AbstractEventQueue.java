/*
 * Runs one background thread, started by the constructor, that takes input events from an
 * unbounded blocking queue and hands them to the subclass's processEvent one at a time, in arrival
 * order. enqueue can be called from any thread and only adds to the queue. stop sets the volatile
 * flag, interrupts and joins the thread, then clears the queue and sets its field to null, so any
 * later enqueue call only logs an error.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.view.InputEvent;

import com.ixnevan.corelib.logging.Logging;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class AbstractEventQueue {

	/**
	 * The flag is set before the interrupt so that the loop exits once take() is broken. join
	 * waits for any processEvent call in progress to finish before the queue is cleared. Both
	 * fields are set to null, so a second call only sets the flag again.
	 */
	public void stop() throws InterruptedException {
		stopped = true;

		EventProcessorThread eventProcessorThread = processorThread;
		processorThread = null;
		if (eventProcessorThread != null) {
			eventProcessorThread.interrupt();
			eventProcessorThread.join();
		}

		BlockingQueue<InputEvent> eventQueue = this.eventQueue;
		this.eventQueue = null;
		if (eventQueue != null) {
			eventQueue.clear();
		}
	}

	/**
	 * Null events are dropped. offer does not block on an unbounded LinkedBlockingQueue. After
	 * stop the queue field is null, so the event is discarded and an error is logged.
	 */
	public void enqueue(InputEvent inputEvent) {
		BlockingQueue<InputEvent> queue = this.eventQueue;
		if (queue == null) {
			Logging.error("AbstractEventQueue", "EventQueue is null");
			stopped = true;
		} else {
			if (inputEvent == null) {
				return;
			}

			queue.offer(inputEvent);
		}
	}

	/**
	 * Blocks until an event arrives. Returns null when the thread is interrupted, as stop does, or
	 * when the queue is gone, and run passes that null on to processEvent.
	 */
	private InputEvent dequeue() {
		BlockingQueue<InputEvent> queue = eventQueue;
		if (queue == null) {
			Logging.error("AbstractEventQueue", "EventQueue is null");
			stopped = true;
			return null;
		}
		
		try {
			return queue.take();
		} catch (InterruptedException e) {
		}
		
		return null;
	}

	/**
	 * Called only on the processor thread, one event at a time. It can receive null, as described
	 * at dequeue.
	 */
	public abstract void processEvent(InputEvent inputEvent);

	// ============================================================================
	// MEMBER VARIABLES
	// ============================================================================

	private volatile boolean stopped = false;
	private BlockingQueue<InputEvent> eventQueue = new LinkedBlockingQueue<InputEvent>();
	private EventProcessorThread processorThread = new EventProcessorThread();

	// ============================================================================
	// CONSTRUCTION & DESTRUCTION
	// ============================================================================

	public AbstractEventQueue() {
		processorThread.start();
	}

	// ============================================================================
	// INTERNAL
	// ============================================================================

	class EventProcessorThread extends Thread {

		private EventProcessorThread() {
		}

		// ============================================================================
		// Thread
		// ============================================================================

		public void run() {
			Logging.info("AbstractEventQueue", "EventProcessorThread thread started");
			Thread.currentThread().setName("EventProcessorThread");
			// The urgent-display priority lets events be handled promptly while the screen is
			// being drawn.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);

			// stopped is volatile, so this thread sees the flag that stop sets on another thread.
			while (!stopped) {
				InputEvent event = dequeue();
				processEvent(event);
			}

			Logging.info("AbstractEventQueue", "EventProcessorThread thread ended");
		}

	}
}
