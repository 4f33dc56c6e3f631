package com.ixnevan.teamviewerlib.network;

import com.ixnevan.sdk.screensharing.internal.BytesField;
import com.ixnevan.sdk.screensharing.internal.CommandType;
import com.ixnevan.teamviewerlib.bcommands.BCommand;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stand-in for the native core's session command channel behind PseudoSocketAdapter (one channel
 * per session id). Like the core, it sends a command in wire form, so the sender may release it at
 * once: [type][sub-type] then per parameter [key][int32 length][value]. The SDK's end is the
 * adapter (jniCreate .. jniClose); the partner's end (the supporter stand-in, ScriptedSupporter)
 * uses partnerSend / partnerReceive; closeChannel is the connection dropping (the partner leaves,
 * or the core closes it). A closed channel wakes a blocked receive: the SDK's returns 0 and
 * isClosed is true.
 */
@DoNotInstrument
@Implements(PseudoSocketAdapter.class)
public class ShadowPseudoSocketAdapter {
    private static final byte[] CLOSED = new byte[0];

    private static final class Channel {
        final LinkedBlockingQueue<byte[]> toSdk = new LinkedBlockingQueue<>();
        final LinkedBlockingQueue<byte[]> toPartner = new LinkedBlockingQueue<>();
        volatile boolean closed;

        void close() {
            if (!closed) {
                closed = true;
                toSdk.add(CLOSED);
                toPartner.add(CLOSED);
            }
        }
    }

    private static final Map<Integer, Channel> channels = new HashMap<>();
    private static final Map<Long, Channel> handles = new HashMap<>();
    private static long lastHandle;

    /** The open channel of the id, made when the first end opens it. */
    private static Channel channel(int id) {
        synchronized (channels) {
            Channel c = channels.get(id);
            if (c == null || c.closed) {
                c = new Channel();
                channels.put(id, c);
            }
            return c;
        }
    }

    /** The partner's end: the channel of the id as it is (also when closed), made if none. */
    private static Channel partnerChannel(int id) {
        synchronized (channels) {
            Channel c = channels.get(id);
            if (c == null) {
                c = new Channel();
                channels.put(id, c);
            }
            return c;
        }
    }

    private static Channel byHandle(long handle) {
        synchronized (channels) {
            return handles.get(handle);
        }
    }

    @Implementation
    protected static long jniCreate(int channel) {
        Channel c = channel(channel);
        synchronized (channels) {
            handles.put(++lastHandle, c);
            return lastHandle;
        }
    }

    @Implementation
    protected static long jniReceive(long nativeHandle) {
        Channel c = byHandle(nativeHandle);
        if (c == null) {
            return 0L;
        }
        try {
            byte[] wire = c.toSdk.take();
            if (wire == CLOSED) {
                c.toSdk.add(CLOSED);
                return 0L;
            }
            return fromWire(wire).getHandle();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 0L;
        }
    }

    @Implementation
    protected static boolean jniSend(long nativeHandle, long commandHandle) {
        Channel c = byHandle(nativeHandle);
        if (c == null || c.closed) {
            return false;
        }
        c.toPartner.add(toWire(new BCommand(commandHandle)));
        return true;
    }

    @Implementation
    protected static boolean jniIsClosed(long nativeHandle) {
        Channel c = byHandle(nativeHandle);
        return c == null || c.closed;
    }

    @Implementation
    protected static void jniClose(long nativeHandle) {
        Channel c;
        synchronized (channels) {
            c = handles.remove(nativeHandle);
        }
        if (c != null) {
            c.close();
        }
    }

    /** The partner sends a command to the SDK over the session's channel; false when closed. */
    public static boolean partnerSend(int channel, BCommand command) {
        Channel c = partnerChannel(channel);
        if (c.closed) {
            return false;
        }
        c.toSdk.add(toWire(command));
        return true;
    }

    /**
     * The next command the SDK sent over the session's channel (a new command the caller
     * releases); null after timeoutMs, or when the channel is closed and drained.
     */
    public static BCommand partnerReceive(int channel, long timeoutMs) throws InterruptedException {
        Channel c = partnerChannel(channel);
        byte[] wire = c.toPartner.poll(timeoutMs, TimeUnit.MILLISECONDS);
        if (wire == null) {
            return null;
        }
        if (wire == CLOSED) {
            c.toPartner.add(CLOSED);
            return null;
        }
        return fromWire(wire);
    }

    /** True once the session's channel was closed by either end. */
    public static boolean isChannelClosed(int channel) {
        synchronized (channels) {
            Channel c = channels.get(channel);
            return c == null || c.closed;
        }
    }

    /** The connection of the session drops (the partner left, or the core closed it). */
    public static void closeChannel(int channel) {
        Channel c;
        synchronized (channels) {
            c = channels.get(channel);
        }
        if (c != null) {
            c.close();
        }
    }

    @Resetter
    public static void reset() {
        synchronized (channels) {
            for (Channel c : channels.values()) {
                c.close();
            }
            channels.clear();
            handles.clear();
        }
    }

    static byte[] toWire(BCommand command) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(command.getCommandType().getNumber());
        out.write(command.getCommandSubType());
        for (int key = 0; key < 256; key++) {
            final byte k = (byte) key;
            BytesField value = command.getBytesField(() -> k);
            if (value.code > 0) {
                out.write(k);
                out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value.payload.length).array(), 0, 4);
                out.write(value.payload, 0, value.payload.length);
            }
        }
        return out.toByteArray();
    }

    static BCommand fromWire(byte[] wire) {
        ByteBuffer in = ByteBuffer.wrap(wire).order(ByteOrder.LITTLE_ENDIAN);
        BCommand command = new BCommand(CommandType.fromNumber(in.get()), in.get());
        while (in.hasRemaining()) {
            byte key = in.get();
            byte[] value = new byte[in.getInt()];
            in.get(value);
            command.put(key, value);
        }
        return command;
    }
}
