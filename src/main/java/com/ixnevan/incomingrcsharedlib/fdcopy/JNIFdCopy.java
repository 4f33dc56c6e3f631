package com.ixnevan.incomingrcsharedlib.fdcopy;

import java.io.FileDescriptor;

/**
 * Loading fails with UnsatisfiedLinkError on first use of this class if the "fdcopy" library is
 * missing; the error is not caught here.
 */
public class JNIFdCopy
{
	static {
		System.loadLibrary("fdcopy");
	}

	/**
	 * Writes the given data into a file descriptor.
	 *
	 * @param fd      The file descriptor to write into.
	 * @param data    The data to write.
	 * @param dataLen The data length.
	 * @return True on success, false otherwise.
	 */
	public static boolean writeToFileDescriptor ( FileDescriptor fd, byte[] data, int dataLen )
	{
		// dataLen is passed unchecked; it is not compared with data.length here.
		return jniWriteToFileDescriptor ( fd, data, dataLen );
	}

	private static native boolean jniWriteToFileDescriptor ( FileDescriptor fd, byte[] data, int dataLen );
}
