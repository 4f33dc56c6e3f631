package com.ixnevan.sdk.screensharing.internal;

import java.io.ByteArrayOutputStream;

/**
 * Collects bytes in order; strings are written in the commands' string form (UTF-16LE with a
 * terminating NUL).
 */
public class ByteWriter {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public final void writeBytes(byte[] bytes) {
        // Writes the whole array; a null array throws.
        out.write(bytes, 0, bytes.length);
    }

    public final void writeString(String s) {
        // For "ab" this adds six bytes: two per character plus the two-byte NUL.
        writeBytes(PrimitiveSerializers.STRING.serialize(s));
    }

    public final byte[] toByteArray() {
        // Returns a copy, so the writer can keep collecting afterwards.
        return out.toByteArray();
    }
}
