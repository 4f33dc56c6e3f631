package com.ixnevan.sdk.screensharing.internal;

import java.security.GeneralSecurityException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/** Symmetric block cipher holding its key and initialization vector */
public abstract class BlockCipherBase {

    protected final SecretKey key;
    /**
     * The iv array is kept as passed, not copied here.
     */
    protected final byte[] iv;

    protected BlockCipherBase(SecretKey key, byte[] iv) {
        this.key = key;
        this.iv = iv;
    }

    /** Generate a new random AES key of given length */
    protected static SecretKey generateKey(int keyLengthBits) throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        // The length must be one AES supports (128, 192 or 256 bits), or init throws.
        generator.init(keyLengthBits);
        return generator.generateKey();
    }

    /** The raw key bytes, as sent to the partner that shares this session key */
    public byte[] getSessionKey() {
        return key.getEncoded();
    }

    /**
     * Only the len bytes starting at offset in data are processed.
     */
    public abstract byte[] encrypt(byte[] data, int offset, int len);

    public abstract byte[] decrypt(byte[] data, int offset, int len);
}
