package com.ixnevan.sdk.screensharing.internal;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Key material of the encrypted preference store and of the buddy data: 32 bytes derived from a
 * fixed label, so every build and its servers derive the same bytes. Callers cut their key and
 * initialization vector out of it.
 */
public class KeyProvider {

    private static final String KEY_LABEL = "com.ixnevan.sdk.screensharing.KeyProvider";

    /** Returns a new copy of the 32 bytes of key material. */
    public static byte[] getKey() {
        try {
            return MessageDigest.getInstance("SHA-256").digest(KEY_LABEL.getBytes(Charset.forName("UTF-8")));
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is part of every Java platform.
            throw new IllegalStateException(e);
        }
    }
}
