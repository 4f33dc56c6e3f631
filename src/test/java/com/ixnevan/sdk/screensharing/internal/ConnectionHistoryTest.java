package com.ixnevan.sdk.screensharing.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The connection history: legacy records in the encrypted store are read and moved over once, and
 * an ended connection is appended to connection.txt as one padded line (others are not).
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionHistoryTest {

    @SuppressWarnings("deprecation")
    @Test
    public void historyIsReadAndEndedConnectionsWritten() throws Exception {
        // Sets up a session, which is where the display name read at the end of this test comes
        // from.
        TokenRefusedStart.createSession();

        String when = new Date(1700000000000L).toGMTString();
        // Two records in the legacy semicolon-separated form, with both times in toGMTString's
        // format.
        EncryptedPreferenceManager.getInstance().putString("RECENT_CONNECTION_LIST",
                "1;123456789;RemoteControl;" + when + ";" + when + ";Ended;pw/2;987654321;FileTransfer;" + when + ";" + when + ";Interrupted;7");
        ConnectionHistory.getInstance().loadHistory();
        // Moved over once: the legacy store is emptied.
        assertEquals(0, EncryptedPreferenceManager.getInstance().getByteArray("RECENT_CONNECTION_LIST", new byte[] {1}).length);

        ConnectionEntryWithIPs entry = new ConnectionEntryWithIPs(123456789L, "pw", SessionType.RemoteControl, "10.0.0.7");
        // The start lies 600000 ms, ten minutes, after the end, so a swap of the two columns in
        // the written line shows up.
        entry.setStartTime(new Date(1700000600000L));
        entry.setEndTime(new Date(1700000000000L));
        entry.setLabel("a-b-c");
        ConnectionHistoryWriter writer = new ConnectionHistoryWriter();
        // Without a result the entry is not written.
        assertFalse(writer.writeEntry(entry));
        entry.setResult(SessionState.Ended);
        assertTrue(writer.writeEntry(entry));

        BufferedReader file = new BufferedReader(new InputStreamReader(ContextHelper.getContext().openFileInput("connection.txt")));
        String line = file.readLine();
        file.close();
        String name = SessionManager.getInstance().getSessionProperties().getDisplayName();
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss", Locale.US);
        // Each field is left-aligned and padded to 32 characters: "123456789" is followed by 23
        // spaces. The end time comes before the start time, and the label comes last in braces.
        // "hh" is the 12-hour clock with no AM/PM marker.
        assertEquals(String.format("%-32s%-32s%-32s%-32s%-32s{a-b-c}", "123456789", format.format(entry.getEndTime()),
                format.format(entry.getStartTime()), name, "RemoteControl"), line);
    }
}
