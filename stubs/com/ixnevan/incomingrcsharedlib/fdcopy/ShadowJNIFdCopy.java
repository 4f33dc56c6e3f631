package com.ixnevan.incomingrcsharedlib.fdcopy;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stand-in for the native library "fdcopy" behind JNIFdCopy: the data goes into the file
 * descriptor from its start, as into the shared memory of a frame buffer (JNIScreenshotProcessor
 * reads frames from there). The descriptor stays open.
 */
@DoNotInstrument
@Implements(JNIFdCopy.class)
public class ShadowJNIFdCopy {
    @Implementation
    protected static boolean jniWriteToFileDescriptor(FileDescriptor fd, byte[] data, int dataLen) {
        if (fd == null || data == null || dataLen < 0 || dataLen > data.length) {
            return false;
        }
        try {
            FileChannel channel = new FileOutputStream(fd).getChannel();
            ByteBuffer buffer = ByteBuffer.wrap(data, 0, dataLen);
            while (buffer.hasRemaining()) {
                channel.write(buffer, buffer.position());
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
