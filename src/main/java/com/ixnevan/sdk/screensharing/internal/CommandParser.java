/*
 * Reads little-endian bytes, ints and byte arrays from a queue of buffers as if they formed one
 * stream. addData appends only non-empty buffers, and hasAvailable tells whether enough bytes are
 * queued. Each read takes from the head buffer and drops it once drained, so the head buffer keeps
 * at least one unread byte.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.NoSuchElementException;

@Deprecated
abstract class CommandParser {
    protected final LinkedList<ByteBuffer> buffers = new LinkedList<>();

    public final void addData(ByteBuffer data) {
        if (data.remaining() > 0) {
            // Sets the order on the caller's buffer itself, so getInt below reads little-endian.
            data.order(ByteOrder.LITTLE_ENDIAN);
            this.buffers.add(data);
        } else {
            Logging.debug("CommandParser", "addData remaining == 0");
        }

    }

    protected final boolean hasAvailable(int size) {
        boolean result = false;
        int sizeInBytes = 0;

        // Sums remaining bytes until size is reached; e.g. buffers of 3 and 2 bytes give true for
        // size 4. An empty queue gives false, even for size 0.
        for (ByteBuffer current : this.buffers) {
            sizeInBytes += current.remaining();
            if (sizeInBytes >= size) {
                result = true;
                break;
            }
        }

        return result;
    }

    protected final byte readByte() {
        byte result = ((ByteBuffer) this.buffers.getFirst()).get();
        this.discardIfEmpty();
        return result;
    }

    protected final void discardIfEmpty() {
        try {
            if (((ByteBuffer) this.buffers.getFirst()).remaining() == 0) {
                this.buffers.removeFirst();
            }
        } catch (NoSuchElementException e) {
            Logging.error("CommandParser", "checkBufferDone: " + e.getMessage());
            e.printStackTrace();
        }

    }

    protected final int readInt() {
        int result = 0;
        ByteBuffer buffer = (ByteBuffer) this.buffers.getFirst();
        // When the head holds fewer than 4 bytes, the int is rebuilt one byte at a time, low byte
        // first: bytes 01 02 | 03 04 split over two buffers give 0x04030201.
        if (buffer.remaining() >= 4) {
            result = buffer.getInt();
            this.discardIfEmpty();
        } else {
            // little-endian int spread over more than one buffer
            result = this.readByte() & 255 | this.readByte() << 8 & '\uff00' | this.readByte() << 16 & 16711680 | this.readByte() << 24 & -16777216;
        }

        return result;
    }

    protected final byte[] readBytes(int length) {
        byte[] result = new byte[length];
        int i = 0;

        // Each pass copies the smaller of the head's remaining bytes and the bytes still wanted; a
        // length of 0 returns an empty array without touching the queue.
        while (length > 0) {
            ByteBuffer buffer = (ByteBuffer) this.buffers.getFirst();
            int n = buffer.remaining();
            if (n >= length) {
                n = length;
            }

            buffer.get(result, i, n);
            length -= n;
            this.discardIfEmpty();
            i += n;
        }

        return result;
    }

}
