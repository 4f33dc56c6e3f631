/*
 * Receives commands on one pseudo-socket channel on a dedicated thread and routes each by type to
 * a remote-support consumer or a screen-sharing consumer, while sendCommand writes outgoing
 * commands to the same socket. The listening flag drives the lifecycle: start sets it and launches
 * the thread, stop clears it, closes the socket and joins the thread, and the thread clears it
 * itself when it finds the socket closed. Each received command is wrapped and then released here
 * unless its consumer marks it handled.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.bcommands.BCommand;
import com.ixnevan.teamviewerlib.network.PseudoSocketAdapter;

import java.util.concurrent.atomic.AtomicBoolean;

public class BCommandListener {

	private static final String TAG = "BCommandHandler";

	private final Thread listenerThread = new Thread(TAG) {
		@Override
		public void run() {
			Logging.debug(TAG, "Started listening.");
			// The loop ends when the thread is interrupted or when listening is cleared, either by
			// stop or by the closed-socket branch below.
			while (!isInterrupted() && listening.get()) {
				BCommand command = socketAdapter.receive();
				if (command != null) {
					dispatchCommand(command);
				} else if (socketAdapter.isClosed()) {
					// Listening is still true here only if the socket closed without stop being
					// called, so a local stop produces no Disconnected callback.
					final boolean connected = listening.get();
					Logging.debug(TAG, "Socket is closing. Listening is " + connected);
					if (connected) {
						notifyDisconnected();
					}
					boolean wasListening = listening.getAndSet(false);
					if (wasListening) {
						Logging.error(TAG, "Thread is still listening after socket closing!");
					}
				} else {
					Logging.error(TAG, "m_ListenerThread: Should never happen!!");
				}
			}
			Logging.debug(TAG, "Stopped listening.");
		}

		private void dispatchCommand(BCommand command) {
			switch (command.getCommandType()) {
			case RemoteSupport:
				// Read once into a local so a concurrent setter cannot null it between the check
				// and the call.
				SessionEventListener2 consumer = rsCommandConsumer;
				if (consumer != null) {
					RemoteSupportMessage message = new RemoteSupportMessage(command);
					try {
						consumer.dispatchCommand(message);
					} finally {
						if (!message.isHandled()) {
							message.release();
						}
					}
				} else {
					Logging.warning(TAG, "No consumer while receiving RSCommand");
				}
				break;
			case TVCommand:
				ScreenSharingCallback tvConsumer = tvCommandConsumer;
				if (tvConsumer != null) {
					StreamCommand authCommand = new StreamCommand(command);
					try {
						tvConsumer.setImageListener(authCommand);
					} finally {
						if (!authCommand.isHandled()) {
							authCommand.release();
						}
					}
				} else {
					Logging.warning(TAG, "No consumer while receiving TVCommand");
				}
				break;
			default:
				Logging.error(TAG, "Received unexpected command " + command.toString());
				// Commands of other types have no consumer, so they are released at once.
				command.release();
			}
		}

		private void notifyDisconnected() {
			ScreenSharingCallback tvConsumer = tvCommandConsumer;
			if (tvConsumer != null) {
				tvConsumer.setSessionListener(SessionStatus.Disconnected);
			}
			SessionEventListener2 rsConsumer = rsCommandConsumer;
			if (rsConsumer != null) {
				rsConsumer.setSessionListener(SessionStatus.Disconnected);
			}
		}

	};
	private final AtomicBoolean listening = new AtomicBoolean(false);
	private final PseudoSocketAdapter socketAdapter;
	private ScreenSharingCallback tvCommandConsumer;
	private SessionEventListener2 rsCommandConsumer;

	public BCommandListener(int channel) {
		socketAdapter = new PseudoSocketAdapter(channel);
	}

	public void stop() {
		// compareAndSet makes the close and join run at most once, even when stop is called
		// repeatedly or from several threads.
		if (listening.compareAndSet(true, false)) {
			socketAdapter.close();
			stopListenerThread();
		}
	}

	/**
	 * The command is released whether or not the send succeeded, so callers must drop it after
	 * this call.
	 */
	public boolean sendCommand(BCommand command) {
		boolean sent = socketAdapter.send(command);
		command.release(); // cannot be used anymore
		return sent;
	}

	public ScreenSharingCallback getTvCommandConsumer() {
		return tvCommandConsumer;
	}

	public void setTvCommandConsumer(ScreenSharingCallback tvCommandConsumer) {
		this.tvCommandConsumer = tvCommandConsumer;
	}

	public SessionEventListener2 getRsCommandConsumer() {
		return rsCommandConsumer;
	}

	public void setRsCommandConsumer(SessionEventListener2 rsCommandConsumer) {
		this.rsCommandConsumer = rsCommandConsumer;
	}

	public void start() {
		// A second start while already listening is refused and only logged.
		if (listening.compareAndSet(false, true)) {
			listenerThread.start();
		} else {
			Logging.error(TAG, "Cannot start listening, already running.");
		}
	}

	private void stopListenerThread() {
		// The listener thread cannot join itself, so skip when called from it.
		if (!Thread.currentThread().equals(listenerThread)) {
			try {
				// Interrupt makes the loop condition false at its next check, and join then waits
				// for run to return.
				listenerThread.interrupt();
				listenerThread.join();
				Logging.info(TAG, "listener thread stopped");
			} catch (InterruptedException e) {
				Logging.error(TAG, "Interrupted while stopping listener: " + e.getMessage());
			}
		}
	}
}
