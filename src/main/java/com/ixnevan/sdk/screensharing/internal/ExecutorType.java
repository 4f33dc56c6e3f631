package com.ixnevan.sdk.screensharing.internal;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Named shared executors; execute passes the task on without a result or a way to cancel.
 */
public enum ExecutorType {
	/** Execute on main thread directly, if possible, or post to the main loopers message queue */
	MAIN(new MainThreadExecutor()),
	/** Execute on an exiting thread, if possible, else create a new one */
	CACHEDTHREADPOOL(new CachedThreadPoolExecutor()),
	;

	private final TaskExecutor executor;

	private ExecutorType(TaskExecutor executor) {
		this.executor = executor;
	}

	/**
	 * Execute the given task
	 * @param task the task
	 */
	public final void execute(Runnable task) {
		executor.execute(task);
	}

	static interface TaskExecutor {
		void execute(Runnable task);
	}

	static final class CachedThreadPoolExecutor implements TaskExecutor {
		/**
		 * One pool for the whole process; idle threads are reused.
		 */
		private static final Executor pool = Executors.newCachedThreadPool();

		private CachedThreadPoolExecutor() {
		}

		@Override
		public void execute(Runnable task) {
			pool.execute(task);
		}
	}

	static final class MainThreadExecutor implements TaskExecutor {
		private static final android.os.Handler handler = new Handler(Looper.getMainLooper());

		private MainThreadExecutor() {
		}

		@Override
		public void execute(Runnable task) {
			// Runs at once on the main thread, so the task may finish before execute returns; from
			// other threads it is queued.
			if (HelperFuncs.isMainThread()) {
				task.run();
			} else {
				handler.post(task);
			}
		}
	}
}
