package com.ixnevan.sdk.screensharing.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EncryptedPreferenceManagerTest {

    /** The encrypted preference store reads back what it wrote, keeps no plain text on disk, and refuses a damaged file. */
    @Test
    public void readsBackWhatItWroteAndRefusesDamagedData() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContextHelper.setContext(context);
        EncryptedPreferenceManager store = EncryptedPreferenceManager.getInstance();

        assertTrue(store.putString("PL_ACCOUNTNAME", "supporter@example.org"));
        assertEquals("supporter@example.org", store.getString("PL_ACCOUNTNAME", ""));
        byte[] onDisk = Files.readAllBytes(context.getFileStreamPath("PL_ACCOUNTNAME").toPath());
        // The stored file is 32 bytes for this 21-character value.
        assertEquals(32, onDisk.length);
        // ISO-8859-1 maps every byte to one character, so any plain-text run in the file would be
        // found.
        assertFalse(new String(onDisk, Charset.forName("ISO-8859-1")).contains("supporter"));

        File file = context.getFileStreamPath("PL_ACCOUNTNAME");
        // Cutting one byte damages the file. Reads must then give the default instead of failing.
        Files.write(file.toPath(), Arrays.copyOf(onDisk, 31));
        assertEquals("default", store.getString("PL_ACCOUNTNAME", "default"));
        byte[] fallback = {1, 2};
        // Byte-array reads of the damaged file return the given fallback as well.
        assertArrayEquals(fallback, store.getByteArray("PL_ACCOUNTNAME", fallback));
        assertEquals("none", store.getString("NEVER_WRITTEN", "none"));
    }
}
