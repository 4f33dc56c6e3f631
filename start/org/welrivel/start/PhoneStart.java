package org.welrivel.start;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.KeyEvent;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.welrivel.db.DBProvider;
import org.welrivel.sdk.AbtoApplication;
import org.welrivel.sdk.ShadowAbtoPhone;
import org.welrivel.utils.CallLog;
import org.welrivel.utils.CallsUtils;
import org.welrivel.utils.ImageConvert;

/**
 * Starts AbtoApplication under Robolectric and uses it as a host would:
 * mvn -q test -Dtest=PhoneStart -Dyuyv=FILE -Dwidth=W -Dheight=H
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AbtoApplication.class)
public class PhoneStart {

    @Test
    public void run() throws Exception {
        AbtoApplication app = (AbtoApplication) RuntimeEnvironment.getApplication();
        ShadowAbtoPhone engine = Shadow.extract(app.getAbtoPhone());
        int call = engine.ringIncomingCall();
        System.out.println("call " + call + ": " + CallsUtils.getStringCallState(engine.getCall(call), app));
        for (int press = 1; press <= 2; press++) {
            app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                    new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)), null);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            System.out.println("headset press " + press + ", call " + call + ": "
                    + CallsUtils.getStringCallState(engine.getCall(call), app));
        }

        ContentValues row = new ContentValues();
        row.put("date", System.currentTimeMillis());
        row.put("number", "sip:" + call + "@example.org");
        row.put("type", android.provider.CallLog.Calls.INCOMING_TYPE);
        row.put("is_local_hangup", 1);
        System.out.println("inserted " + app.getContentProvider().insert(DBProvider.CALLLOG_URI, row));
        try (Cursor c = app.getContentProvider().query(DBProvider.CALLLOG_URI, null, null, null, "_id")) {
            while (c.moveToNext()) {
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, values);
                CallLog log = new CallLog(values);
                System.out.println("call log " + log.get_id() + ": " + log.getNumber() + " incoming="
                        + log.isIncoming() + " localHangUp=" + log.isLocalHangUp() + " at " + log.getDate());
            }
        }

        byte[] frame = Files.readAllBytes(Paths.get(System.getProperty("yuyv")));
        int width = Integer.parseInt(System.getProperty("width"));
        int height = Integer.parseInt(System.getProperty("height"));
        System.out.println("RGB of " + System.getProperty("yuyv") + ": "
                + Arrays.toString(ImageConvert.YUV2RGB(frame, width, height)));

        app.onTerminate();
        System.out.println("terminated; phone running: " + engine.isRunning());
    }
}
