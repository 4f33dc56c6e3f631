package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;

import java.nio.ByteBuffer;

public class PrimitiveSerializers {

    public interface Serializer<T> {
        public byte[] serialize(T value);
    }

    public interface Deserializer<T> {
        public T deserialize(ByteBuffer buffer, int length);
    }

    public static class IntSerializer implements Deserializer, Serializer<Integer> {

        private IntSerializer() {}

        @Override
        public final byte[] serialize(Integer integer) {
            return HelperFuncs.intToBytes(integer.intValue());
        }

        @Override
        public Object deserialize(ByteBuffer buffer, int length) {
            return readInt(buffer, length);
        }

        public final Integer readInt(ByteBuffer buffer, int length) {
            if (length == 4) {
                return Integer.valueOf(buffer.getInt());
            }
            Logging.error("TV_IntDeserializer", "invalid length=" + length);
            return null;
        }
    }

    public static class LongSerializer implements Deserializer, Serializer<Long> {

        private LongSerializer() {}

        @Override
        public final byte[] serialize(Long longValue) {
            return HelperFuncs.longToBytes(longValue.longValue());
        }

        @Override
        public Object deserialize(ByteBuffer buffer, int length) {
            return readLong(buffer, length);
        }

        public final Long readLong(ByteBuffer buffer, int length) {
            if (length == 8) {
                return Long.valueOf(buffer.getLong());
            }
            Logging.error("TV_LongDeserializer", "invalid length=" + length);
            return null;
        }
    }

    public static class StringSerializer implements Deserializer, Serializer<String> {

        private StringSerializer() {}

        @Override
        public final byte[] serialize(String string) {
            return HelperFuncs.encodeUtf16Le(string + '\u0000');
        }

        @Override
        public Object deserialize(ByteBuffer buffer, int length) {
            return readString(buffer, length);
        }

        public final String readString(ByteBuffer buffer, int length) {
            String s;
            int remaining = buffer.remaining();
            if (length > remaining) {
                Logging.error("StringDeserializer", "invalid length=" + length + "(remaining length= " + remaining + ")");
                s = null;
            } else {
                byte[] bytes = new byte[length];
                buffer.get(bytes);
                s = HelperFuncs.decodeUtf16Le(bytes);
                if (s.length() > 0 && (s.charAt(s.length() - 1) == '\u0000'))
                    s = s.substring(0, s.length() - 1);
            }
            return s;
        }
    }

    public static final IntSerializer INTEGER = new IntSerializer();
    public static final LongSerializer LONG = new LongSerializer();
    public static final StringSerializer STRING = new StringSerializer();
}
