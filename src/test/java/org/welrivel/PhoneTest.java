package org.welrivel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.welrivel.api.SipCallSession;
import org.welrivel.db.DBProvider;
import org.welrivel.sdk.AbtoApplication;
import org.welrivel.sdk.ShadowAbtoPhone;
import org.welrivel.utils.CallLog;
import org.welrivel.utils.CallsUtils;
import org.welrivel.utils.ImageConvert;

@RunWith(RobolectricTestRunner.class)
@Config(application = AbtoApplication.class)
public class PhoneTest {

    private final AbtoApplication app = (AbtoApplication) RuntimeEnvironment.getApplication();

    /** Sends a hook press as an ordered broadcast; true when the manifest's receiver kept it. */
    private boolean pressHook() {
        // An array, so the anonymous receiver can write the result.
        final boolean[] passedOn = {false};
        IntentFilter last = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        // -1000 puts the probe after the manifest's receiver in the ordered broadcast. It hears
        // the press only if that receiver let it pass.
        last.setPriority(-1000);
        BroadcastReceiver probe = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                passedOn[0] = true;
            }
        };
        app.registerReceiver(probe, last);
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)), null);
        // Delivers the broadcast before the probe is unregistered.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        app.unregisterReceiver(probe);
        return !passedOn[0];
    }

    @Test
    public void startAndStopThePhone() {
        ShadowAbtoPhone engine = Shadow.extract(app.getAbtoPhone());
        assertTrue(engine.isRunning());
        app.onTerminate();
        assertFalse(engine.isRunning());
        // Even a ringing call does not make a stopped phone take the press.
        engine.ringIncomingCall();
        assertFalse("a stopped phone leaves the press to others", pressHook());
    }

    @Test
    public void headsetButtonAnswersThenEndsACall() {
        ShadowAbtoPhone engine = Shadow.extract(app.getAbtoPhone());
        assertFalse("no call: the press is left to others", pressHook());
        // With a call ringing, the first press answers it, the second hangs up, and the third
        // finds no call and passes the press on.
        int call = engine.ringIncomingCall();
        assertTrue(pressHook());
        assertEquals(SipCallSession.InvState.CONFIRMED, engine.getCall(call).getCallState());
        assertTrue(pressHook());
        assertEquals("Hung up", CallsUtils.getStringCallState(engine.getCall(call), app));
        assertFalse(pressHook());
    }

    @Test
    public void callLogRowsRoundTrip() {
        ContentValues row = new ContentValues();
        // Milliseconds since the epoch; getDate() must return the same instant.
        row.put("date", 1400000000000L);
        row.put("number", "sip:200@example.org");
        // A missed call counts as incoming.
        row.put("type", android.provider.CallLog.Calls.MISSED_TYPE);
        row.put("is_local_hangup", 1);
        row.put("call_record_fail", "no space");
        app.getContentProvider().insert(DBProvider.CALLLOG_URI, row);
        Cursor c = app.getContentProvider().query(DBProvider.CALLLOG_URI, null, "number = ?",
                new String[]{"sip:200@example.org"}, null);
        assertTrue(c.moveToFirst());
        ContentValues read = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(c, read);
        CallLog log = new CallLog(read);
        assertEquals(1400000000000L, log.getDate().getTime());
        assertTrue(log.isIncoming());
        assertTrue(log.isLocalHangUp());
        assertEquals("no space", log.getCallRecord());
        // The provider assigns _id on insert, so it is positive.
        assertTrue(log.get_id() > 0);
    }

    @Test
    public void callStateText() {
        assertEquals("Incoming call…", CallsUtils.getStringCallState(new SipCallSession(1, 2), app));
        // This session gives empty text, not null.
        assertEquals("", CallsUtils.getStringCallState(new SipCallSession(1, 7), app));
    }

    @Test
    public void yuyvToRgbOnBrightPixelsAndBothOfAPair() {
        // Y0=200, Cb=128, Y1=100, Cr=128: grey pixels, the first brighter than 127.
        int[] rgb = ImageConvert.YUV2RGB(new byte[]{(byte) 200, (byte) 128, 100, (byte) 128}, 2, 1);
        // Four YUYV bytes make two pixels of three ints each. With Cb and Cr at 128 there is no
        // colour, so R, G and B equal Y.
        assertArrayEquals(new int[]{200, 200, 200, 100, 100, 100}, rgb);
        // Cr=255 drives red past 255 for both pixels: clamped, not wrapped.
        rgb = ImageConvert.YUV2RGB(new byte[]{(byte) 250, (byte) 128, (byte) 250, (byte) 255}, 2, 1);
        // Index 0 and 3 are the red values of the two pixels.
        assertEquals(255, rgb[0]);
        assertEquals(255, rgb[3]);
    }
}
