package com.ixnevan.sdk.screensharing.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.ixnevan.sdk.screensharing.api.TVCreationError;
import com.ixnevan.sdk.screensharing.api.TVSession;
import com.ixnevan.sdk.screensharing.api.TVSessionCreationCallback;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The connection history: legacy records in the encrypted store are read and moved over once, and
 * an ended connection is appended to connection.txt as one padded line (others are not).
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionHistoryTest {

    @SuppressWarnings("deprecation")
    @Test
    public void historyIsReadAndEndedConnectionsWritten() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.SYSTEM_ALERT_WINDOW,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WAKE_LOCK);
        // The SDK initializes on createSession; the token check then refuses every token.
        final LinkedBlockingQueue<Object> created = new LinkedBlockingQueue<>();
        ScreenSharingManager.getInstance().createSession(activity, "token", new TVSessionCreationCallback() {
            @Override public void onTVSessionCreationSuccess(TVSession s) { created.add(s); }
            @Override public void onTVSessionCreationFailed(TVCreationError e) { created.add(e); }
        });
        for (int i = 0; i < 500 && created.isEmpty(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(TVCreationError.TOKEN_INVALID, created.poll());

        String when = new Date(1700000000000L).toGMTString();
        FrameManager.getInstance().putString("RECENT_CONNECTION_LIST",
                "1;123456789;RemoteControl;" + when + ";" + when + ";Ended;pw/2;987654321;FileTransfer;" + when + ";" + when + ";Interrupted;7");
        SessionTracker.getInstance().loadHistory();
        // Moved over once: the legacy store is emptied.
        assertEquals(0, FrameManager.getInstance().getByteArray("RECENT_CONNECTION_LIST", new byte[] {1}).length);

        ConnectionEntryWithIPs entry = new ConnectionEntryWithIPs(123456789L, "pw", SessionType.RemoteControl, "10.0.0.7");
        entry.setStartTime(new Date(1700000600000L));
        entry.setEndTime(new Date(1700000000000L));
        entry.setLabel("a-b-c");
        ConnectionHistoryWriter writer = new ConnectionHistoryWriter();
        assertFalse(writer.writeEntry(entry));
        entry.setResult(SessionState.Ended);
        assertTrue(writer.writeEntry(entry));

        BufferedReader file = new BufferedReader(new InputStreamReader(ContextHelper.getContext().openFileInput("connection.txt")));
        String line = file.readLine();
        file.close();
        String name = SessionManager.getInstance().getSessionProperties().getDisplayName();
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss", Locale.US);
        assertEquals(String.format("%-32s%-32s%-32s%-32s%-32s{a-b-c}", "123456789", format.format(entry.getEndTime()),
                format.format(entry.getStartTime()), name, "RemoteControl"), line);
    }
}
