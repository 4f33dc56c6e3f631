package com.ixnevan.sdk.screensharing.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AesCbcCipherTest {

    /** A partner holding the session key (as KeepAliveManager hands it out) decrypts what was encrypted; short input is zero-padded to whole blocks. */
    @Test
    public void roundTripsWithTheSharedSessionKey() {
        // A 128-bit key, with AES's 16-byte blocks.
        AesCbcCipher own = AesCbcCipher.newCipherForKeyLength(128);
        AesCbcCipher partner = AesCbcCipher.newCipherForKey(own.getSessionKey());
        byte[] plain = "twenty bytes of text".getBytes();

        byte[] encrypted = own.encrypt(plain, 0, plain.length);
        // 20 bytes of text pad up to two 16-byte blocks: 32.
        assertEquals(32, encrypted.length);
        assertFalse(Arrays.equals(Arrays.copyOf(encrypted, plain.length), plain));
        // Decryption keeps the padding: the 20 bytes plus 12 zero bytes.
        assertArrayEquals(Arrays.copyOf(plain, 32), partner.decrypt(encrypted, 0, encrypted.length));
        byte[] again = own.encrypt(plain, 0, plain.length);
        // The same cipher and input give the same bytes each time.
        assertArrayEquals(encrypted, again);

        // 31 and 17 are not whole numbers of 16-byte blocks, so both give null.
        assertNull(partner.decrypt(encrypted, 0, 31));
        assertNull(AesCbcCipher.decryptByteArray(new byte[17], 5));
    }
}
