package com.ixnevan.teamviewerlib.bcommands;

import com.ixnevan.sdk.screensharing.internal.ByteReader;
import com.ixnevan.sdk.screensharing.internal.ByteValue;
import com.ixnevan.sdk.screensharing.internal.BytesField;
import com.ixnevan.sdk.screensharing.internal.CommandType;
import com.ixnevan.sdk.screensharing.internal.DisplayOption;
import com.ixnevan.sdk.screensharing.internal.EmptyStringParam;
import com.ixnevan.sdk.screensharing.internal.HelperFuncs;
import com.ixnevan.sdk.screensharing.internal.IntField;
import com.ixnevan.sdk.screensharing.internal.LongField;
import com.ixnevan.sdk.screensharing.internal.PacketField;
import com.ixnevan.sdk.screensharing.internal.PrimitiveSerializers;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A command: a type, a sub-type byte and typed parameters keyed by byte. Values are stored in their
 * wire form (little-endian numbers, NUL-terminated UTF-16LE strings, booleans as one byte; a list is
 * a sequence of [int32 length][element]). Wrappers (RemoteSupportMessage, StreamCommand, ...) built
 * from a handle share the data of the command that handle belongs to, until release.
 */
public class BCommand {
    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, Data> commands = new ConcurrentHashMap<Long, Data>();

    private static final class Data {
        final CommandType type;
        final byte subType;
        final Map<Byte, byte[]> params = new LinkedHashMap<Byte, byte[]>();
        PacketField.RetentionMode retentionMode = PacketField.RetentionMode.None;
        boolean handled;

        Data(CommandType type, byte subType) {
            this.type = type;
            this.subType = subType;
        }
    }

    private final long handle;
    private final Data data;

    public BCommand(CommandType type, byte subType) {
        handle = nextHandle.getAndIncrement();
        data = new Data(type, subType);
        commands.put(handle, data);
    }

    public BCommand(long handle) {
        this.handle = handle;
        data = commands.get(handle);
    }

    public final long getHandle() {
        return handle;
    }

    public final CommandType getCommandType() {
        return data.type;
    }

    public final byte getCommandSubType() {
        return data.subType;
    }

    /**
     * Frees the command; its handle no longer gives the data to new wrappers.
     */
    public final void release() {
        commands.remove(handle);
    }

    /**
     * Marks the command as taken over by its consumer (e.g. for use on another thread), who then
     * releases it.
     */
    public final void prepare() {
        data.handled = true;
    }

    public final boolean isHandled() {
        return data.handled;
    }

    protected final void applyRetentionMode(PacketField.RetentionMode retentionMode) {
        data.retentionMode = retentionMode;
    }

    public final PacketField.RetentionMode getRetentionMode() {
        return data.retentionMode;
    }

    public final void put(byte key, byte[] value) {
        synchronized (data) {
            data.params.put(key, value);
        }
    }

    public final void put(ByteReader key, byte[] value) {
        put(key.readByte(), value);
    }

    public final void put(ByteReader key, int value) {
        put(key.readByte(), HelperFuncs.intToBytes(value));
    }

    public final void put(ByteReader key, long value) {
        put(key.readByte(), HelperFuncs.longToBytes(value));
    }

    public final void put(ByteReader key, short value) {
        put(key.readByte(), HelperFuncs.shortToBytes(value));
    }

    public final void put(ByteReader key, byte value) {
        put(key.readByte(), new byte[] {value});
    }

    public final void put(ByteReader key, boolean value) {
        put(key.readByte(), new byte[] {(byte) (value ? 1 : 0)});
    }

    public final void put(ByteReader key, String value) {
        put(key.readByte(), PrimitiveSerializers.STRING.serialize(value));
    }

    public final <T> void putList(ByteReader key, List<T> values, PrimitiveSerializers.Serializer<T> serializer) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (T value : values) {
            byte[] element = serializer.serialize(value);
            out.write(HelperFuncs.intToBytes(element.length), 0, 4);
            out.write(element, 0, element.length);
        }
        put(key.readByte(), out.toByteArray());
    }

    private byte[] get(ByteReader key) {
        synchronized (data) {
            return data.params.get(key.readByte());
        }
    }

    public final IntField getIntField(ByteReader key) {
        byte[] value = get(key);
        if (value == null || value.length != 4) {
            return IntField.EMPTY;
        }
        return IntField.of(HelperFuncs.readIntLE(value, 0));
    }

    public final LongField getLongField(ByteReader key) {
        byte[] value = get(key);
        if (value == null || value.length != 8) {
            return LongField.EMPTY;
        }
        return new LongField(8, ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getLong());
    }

    public final ByteValue getByteField(ByteReader key) {
        byte[] value = get(key);
        if (value == null || value.length != 1) {
            return ByteValue.EMPTY;
        }
        return ByteValue.of(value[0]);
    }

    public final DisplayOption getDisplayOption(ByteReader key) {
        byte[] value = get(key);
        if (value == null || value.length != 1) {
            return DisplayOption.NORMAL;
        }
        return value[0] != 0 ? DisplayOption.SCALED_FILTERED : DisplayOption.SCALED;
    }

    public final BytesField getBytesField(ByteReader key) {
        byte[] value = get(key);
        if (value == null) {
            return BytesField.EMPTY;
        }
        return new BytesField(1, value);
    }

    public final EmptyStringParam getStringField(ByteReader key) {
        byte[] value = get(key);
        if (value == null) {
            return EmptyStringParam.EMPTY;
        }
        String s = new String(value, StandardCharsets.UTF_16LE);
        if (s.endsWith("\u0000")) {
            s = s.substring(0, s.length() - 1);
        }
        return new EmptyStringParam(1, s);
    }

    /**
     * Reads a list written by putList; null if the parameter is missing.
     */
    public final <T> ArrayList<T> getList(ByteReader key, PrimitiveSerializers.Deserializer<T> deserializer) {
        byte[] value = get(key);
        if (value == null) {
            return null;
        }
        ArrayList<T> result = new ArrayList<T>();
        ByteBuffer buffer = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() >= 4) {
            int length = buffer.getInt();
            byte[] element = new byte[length];
            buffer.get(element);
            result.add(deserializer.deserialize(ByteBuffer.wrap(element).order(ByteOrder.LITTLE_ENDIAN), length));
        }
        return result;
    }

    /**
     * Reads a list of elements of one fixed size that has no length before each element.
     */
    public final <T> ArrayList<T> getList(ByteReader key, PrimitiveSerializers.Deserializer<T> deserializer, int elementSize) {
        byte[] value = get(key);
        if (value == null) {
            return null;
        }
        ArrayList<T> result = new ArrayList<T>();
        for (int offset = 0; offset + elementSize <= value.length; offset += elementSize) {
            ByteBuffer element = ByteBuffer.wrap(value, offset, elementSize).slice().order(ByteOrder.LITTLE_ENDIAN);
            result.add(deserializer.deserialize(element, elementSize));
        }
        return result;
    }

    @Override
    public String toString() {
        return "BCommand type=" + getCommandType() + " subType=" + (getCommandSubType() & 0xFF);
    }
}
