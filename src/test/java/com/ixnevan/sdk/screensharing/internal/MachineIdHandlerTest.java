package com.ixnevan.sdk.screensharing.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MachineIdHandlerTest {

    /** The machine id is made once from MAC and IMEI, kept in the encrypted store, and read back from there later. */
    @Test
    public void machineIdIsMadeOnceAndKept() throws Exception {
        ContextHelper.setContext(RuntimeEnvironment.getApplication());
        // The id is cached in a static field. Clearing it forces a fresh lookup rather than
        // reusing a value from another test.
        ReflectionHelpers.setStaticField(MachineIdHandler.class, "cachedId", null);

        String id = MachineIdHandler.getMachineId();
        // The expected shape is the prefix, then 12 alphanumerics, then at least 7 more.
        assertTrue(id, id.matches("0x768_[0-9A-Za-z]{12}_[0-9A-Za-z]{7,}"));
        assertEquals(id, EncryptedPreferenceManager.getInstance().getString("MID", ""));

        // A value already in the store is returned as it is, without the id being made again.
        EncryptedPreferenceManager.getInstance().putString("MID", "0x768_0123456789ab_1234567");
        ReflectionHelpers.setStaticField(MachineIdHandler.class, "cachedId", null);
        assertEquals("0x768_0123456789ab_1234567", MachineIdHandler.getMachineId());
    }
}
