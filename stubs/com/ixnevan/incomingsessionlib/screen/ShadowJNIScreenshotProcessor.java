package com.ixnevan.incomingsessionlib.screen;

import android.graphics.Bitmap;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stand-in for the native library "scrproc" behind JNIScreenshotProcessor. Frames lie in memory
 * files, reached by the descriptor numbers jniGetLinuxFileDescriptor hands out (numbered here, as
 * the JVM does not show a descriptor's own number); the callers pass each frame's geometry as
 * (top = width, right = height, bottom = stride in pixels, pixelFormat = 1/2 (4 bytes a pixel) or
 * 4 (RGB 565), linesize = frame size in bytes).
 * <ul>
 * <li>jniCalcUpdateRects compares the two frames in tiles of 32 x 32 pixels and reports each run of
 * changed tiles in a tile row as one rectangle with inclusive edges (0 = nothing changed, -1 = the
 * frames can't be read).</li>
 * <li>jniCopyScreenshotDataToBitmap copies a frame into the bitmap (as Bitmap.copyPixelsToBuffer
 * wrote it).</li>
 * <li>jniGetOrientationOffset looks for the marker border the overlay draws (grey values given for
 * the display's left, top, right and bottom edge) at the middle of the frame's edges; the
 * quarter-turns the frame needs to be upright, less the display rotation, is the offset (-1: no
 * marker found).</li>
 * </ul>
 */
@DoNotInstrument
@Implements(JNIScreenshotProcessor.class)
public class ShadowJNIScreenshotProcessor {
    private static final int TILE = 32;
    private static final Map<Integer, FileDescriptor> descriptors = new HashMap<>();
    /**
     * Numbers handed out here start at 3, so they never collide with 0 to 2, the standard streams
     * on Linux. Unlike the real call, which gives the descriptor's own Linux number, a number here
     * is only a key into this map.
     */
    private static int lastDescriptor = 2;
    private int[] rectLeft = new int[0];
    private int[] rectRight = new int[0];
    private int[] rectTop = new int[0];
    private int[] rectBottom = new int[0];

    @Implementation
    protected int jniGetLinuxFileDescriptor(FileDescriptor fileDescriptor) {
        synchronized (descriptors) {
            for (Map.Entry<Integer, FileDescriptor> e : descriptors.entrySet()) {
                if (e.getValue() == fileDescriptor) {
                    return e.getKey();
                }
            }
            descriptors.put(++lastDescriptor, fileDescriptor);
            return lastDescriptor;
        }
    }

    @Implementation
    protected int jniCalcUpdateRects(int curMemFd, int lastMemFd, int top, int right, int bottom, int pixelFormat, int linesize) {
        int width = top, height = right, bpp = bytesPerPixel(pixelFormat);
        byte[] current = readFrame(curMemFd, width, height, bottom, bpp, linesize);
        byte[] last = readFrame(lastMemFd, width, height, bottom, bpp, linesize);
        if (current == null || last == null) {
            return -1;
        }
        int rowBytes = bottom * bpp;
        List<int[]> rects = new ArrayList<>();
        for (int ty = 0; ty < height; ty += TILE) {
            int tileBottom = Math.min(ty + TILE, height) - 1;
            int runStart = -1;
            for (int tx = 0; runStart >= 0 || tx < width; tx += TILE) {
                boolean changed = tx < width && tileChanged(current, last, tx, ty, Math.min(tx + TILE, width), tileBottom, rowBytes, bpp);
                if (changed && runStart < 0) {
                    runStart = tx;
                } else if (!changed && runStart >= 0) {
                    rects.add(new int[] {runStart, ty, Math.min(tx, width) - 1, tileBottom});
                    runStart = -1;
                }
            }
        }
        int count = rects.size();
        rectLeft = new int[count];
        rectTop = new int[count];
        rectRight = new int[count];
        rectBottom = new int[count];
        for (int i = 0; i < count; i++) {
            rectLeft[i] = rects.get(i)[0];
            rectTop[i] = rects.get(i)[1];
            rectRight[i] = rects.get(i)[2];
            rectBottom[i] = rects.get(i)[3];
        }
        return count;
    }

    @Implementation
    protected int[] jniCopyUpdateRectsLeft() {
        return rectLeft.clone();
    }

    @Implementation
    protected int[] jniCopyUpdateRectsRight() {
        return rectRight.clone();
    }

    @Implementation
    protected int[] jniCopyUpdateRectsTop() {
        return rectTop.clone();
    }

    @Implementation
    protected int[] jniCopyUpdateRectsBottom() {
        return rectBottom.clone();
    }

    @Implementation
    protected boolean jniCopyScreenshotDataToBitmap(int memFd, int top, int right, int bottom, int pixelFormat, int linesize, Bitmap screenshot) {
        int bpp = bytesPerPixel(pixelFormat);
        byte[] frame = readFrame(memFd, top, right, bottom, bpp, linesize);
        if (frame == null || screenshot == null || screenshot.getWidth() != top || screenshot.getHeight() != right) {
            return false;
        }
        screenshot.copyPixelsFromBuffer(ByteBuffer.wrap(pack(frame, top, right, bottom, bpp)));
        return true;
    }

    @Implementation
    protected int jniGetOrientationOffset(int orientation, int memFd, int top, int right, int bottom, int pixelFormat, int linesize, int screenshotX, int screenshotY, int displayWidth, int displayHeight) {
        int width = top, height = right, bpp = bytesPerPixel(pixelFormat);
        byte[] frame = readFrame(memFd, width, height, bottom, bpp, linesize);
        if (frame == null || orientation < 0 || orientation > 3) {
            return -1;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, bpp == 2 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pack(frame, width, height, bottom, bpp)));
        // the frame's edges clockwise from the left, and the marker of each display edge likewise
        int[] edges = {
            bitmap.getPixel(0, height / 2), bitmap.getPixel(width / 2, 0),
            bitmap.getPixel(width - 1, height / 2), bitmap.getPixel(width / 2, height - 1)};
        int[] markers = {screenshotX, screenshotY, displayWidth, displayHeight};
        bitmap.recycle();
        for (int turns = 0; turns < 4; turns++) {
            boolean found = true;
            for (int k = 0; k < 4 && found; k++) {
                int grey = markers[k] & 0xFF;
                found = (edges[(k + turns) % 4] & 0xFFFFFF) == (grey << 16 | grey << 8 | grey);
            }
            if (found) {
                return (turns - orientation + 4) % 4;
            }
        }
        return -1;
    }

    private static int bytesPerPixel(int pixelFormat) {
        switch (pixelFormat) {
            case 1:
            case 2:
                return 4;
            case 4:
                return 2;
            default:
                return 0;
        }
    }

    private static boolean tileChanged(byte[] current, byte[] last, int left, int top, int rightEnd, int bottom, int rowBytes, int bpp) {
        for (int y = top; y <= bottom; y++) {
            int from = y * rowBytes + left * bpp, to = y * rowBytes + rightEnd * bpp;
            if (!Arrays.equals(current, from, to, last, from, to)) {
                return true;
            }
        }
        return false;
    }

    /** The frame's rows without the padding of the stride, as a bitmap of the width takes them. */
    private static byte[] pack(byte[] frame, int width, int height, int stride, int bpp) {
        if (stride == width) {
            return frame;
        }
        byte[] packed = new byte[width * height * bpp];
        for (int y = 0; y < height; y++) {
            System.arraycopy(frame, y * stride * bpp, packed, y * width * bpp, width * bpp);
        }
        return packed;
    }

    /** The frame in the memory file, or null when it can't be read or is smaller than its geometry says. */
    private static byte[] readFrame(int memFd, int width, int height, int stride, int bpp, int size) {
        FileDescriptor fd;
        synchronized (descriptors) {
            fd = descriptors.get(memFd);
        }
        if (fd == null || bpp == 0 || width <= 0 || height <= 0 || stride < width || size < stride * height * bpp) {
            return null;
        }
        try {
            FileChannel channel = new FileInputStream(fd).getChannel();
            ByteBuffer frame = ByteBuffer.allocate(stride * height * bpp);
            while (frame.hasRemaining()) {
                if (channel.read(frame, frame.position()) < 0) {
                    return null;
                }
            }
            return frame.array();
        } catch (IOException e) {
            return null;
        }
    }
}
