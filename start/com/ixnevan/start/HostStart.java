package com.ixnevan.start;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ixnevan.example.HostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the example host app under Robolectric and prints what happened: the app's callbacks and the
 * toasts shown (the SDK's own log goes to stderr through the logging stand-in):
 * mvn -q test -Dtest=HostStart -Dtoken=TOKEN [-DsessionCode=CODE | -DconfigId=ID]
 */
@RunWith(RobolectricTestRunner.class)
public class HostStart {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // granted as the device's user does when installing the app
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WAKE_LOCK);

        Intent intent = new Intent(app, HostActivity.class).putExtra("token", System.getProperty("token", ""));
        if (System.getProperty("configId") != null) {
            intent.putExtra("configId", System.getProperty("configId"));
        } else if (System.getProperty("sessionCode") != null) {
            intent.putExtra("sessionCode", Integer.parseInt(System.getProperty("sessionCode")));
        }
        Robolectric.buildActivity(HostActivity.class, intent).setup();

        long deadline = System.currentTimeMillis() + 60000;
        while (!ended() && System.currentTimeMillis() < deadline) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HostActivity")) {
            System.out.println("host app: " + item.msg);
        }
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("toasts shown: " + ShadowToast.shownToastCount() + ", the last: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static boolean ended() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HostActivity")) {
            if (item.msg.contains("failed") || item.msg.contains("ended")) {
                return true;
            }
        }
        return false;
    }
}
