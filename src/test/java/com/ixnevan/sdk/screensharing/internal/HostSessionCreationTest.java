package com.ixnevan.sdk.screensharing.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.ixnevan.example.HostActivity;
import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.sdk.screensharing.api.TVCreationError;
import com.ixnevan.sdk.screensharing.api.TVSession;
import com.ixnevan.sdk.screensharing.api.TVSessionCreationCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The example host app creates a session; without a network, and with the token check refusing. */
@RunWith(RobolectricTestRunner.class)
public class HostSessionCreationTest {

    @Test
    public void hostAppGetsNoNetworkThenTokenInvalid() throws Exception {
        // Granted so that in both steps only the network state and the token decide the outcome.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SYSTEM_ALERT_WINDOW,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WAKE_LOCK);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the second step can go back online.
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        // A disconnected Wi-Fi network as the active one makes createSession report
        // NO_NETWORK_CONNECTION.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        final TVCreationError[] offline = new TVCreationError[1];
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenSharingManager.getInstance().createSession(activity, "token", new TVSessionCreationCallback() {
            @Override
            public void onTVSessionCreationSuccess(TVSession session) {
            }

            @Override
            public void onTVSessionCreationFailed(TVCreationError error) {
                offline[0] = error;
            }
        });
        // The failure callback and the toast are posted to the main thread; without this idle,
        // neither would be seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TVCreationError.NO_NETWORK_CONNECTION, offline[0]);
        assertEquals(activity.getString(R.string.tv_connectNoConnection), ShadowToast.getTextOfLatestToast());

        // online: the SDK initializes, goes online on keep-alive, and the token check refuses the token
        shadowOf(connectivity).setActiveNetworkInfo(connected);
        // HostActivity starts a session with the token from the extra and logs the outcome under
        // its class name as tag.
        Robolectric.buildActivity(HostActivity.class, new Intent().putExtra("token", "host-app-token")).setup();
        String result = null;
        // Up to 3000 × 10 ms, about 30 s. The last message under the tag wins.
        for (int i = 0; i < 3000 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HostActivity")) {
                result = item.msg;
            }
            Thread.sleep(10);
        }
        assertEquals("session creation failed: TOKEN_INVALID", result);
        // After the refusal the keep-alive goes offline; this waits up to 5 s for it.
        for (int i = 0; i < 500 && KeepAliveManager.getInstance().isOnline(); i++) {
            Thread.sleep(10);
        }
        assertFalse(KeepAliveManager.getInstance().isOnline());
    }
}
