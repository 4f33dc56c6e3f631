package com.ixnevan.sdk.screensharing.internal;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.zip.Deflater;

/**
 * Collects strings and compresses their UTF-8 bytes with Deflate (zlib format).
 */
public class StringCompressor {

    private final StringBuilder text = new StringBuilder();

    public void add(String word) {
        text.append(word);
    }

    /**
     * Compresses everything added so far. The text is kept, so a later call compresses it again
     * together with anything added since. Empty text still gives a complete zlib stream.
     */
    public byte[] toByteArray() {
        Deflater deflater = new Deflater();
        deflater.setInput(text.toString().getBytes(Charset.forName("UTF-8")));
        deflater.finish();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        // One deflate call fills at most the 256-byte buffer, so it repeats until the stream is
        // finished.
        while (!deflater.finished()) {
            int count = deflater.deflate(buffer);
            out.write(buffer, 0, count);
        }
        deflater.end();
        return out.toByteArray();
    }
}
