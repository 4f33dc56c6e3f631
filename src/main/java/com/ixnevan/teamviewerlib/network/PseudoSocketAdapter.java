package com.ixnevan.teamviewerlib.network;

import com.ixnevan.teamviewerlib.bcommands.BCommand;

/**
 * Command channel of one session in the native core, used like a socket: receive blocks until a
 * command arrives and returns null once the channel is closed.
 */
public class PseudoSocketAdapter {
	private final long nativeHandle;

	public PseudoSocketAdapter(int channel) {
		// The native channel exists from construction; each later call passes its handle back.
		nativeHandle = jniCreate(channel);
	}

	public BCommand receive() {
		long commandHandle = jniReceive(nativeHandle);
		// A handle of 0 means the channel is closed, which gives callers their loop end.
		return (commandHandle != 0L) ? new BCommand(commandHandle) : null;
	}

	public boolean send(BCommand command) {
		// The result is the core's answer on whether it accepted the command.
		return jniSend(nativeHandle, command.getHandle());
	}

	public boolean isClosed() {
		return jniIsClosed(nativeHandle);
	}

	public void close() {
		jniClose(nativeHandle);
	}

	private static native long jniCreate(int channel);

	private static native long jniReceive(long nativeHandle);

	private static native boolean jniSend(long nativeHandle, long commandHandle);

	private static native boolean jniIsClosed(long nativeHandle);

	private static native void jniClose(long nativeHandle);
}
