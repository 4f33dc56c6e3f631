package com.ixnevan.sdk.screensharing.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.ixnevan.sdk.screensharing.internal.TokenRefusedStart.idle;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnevan.incomingsessionlib.instantsupport.SessionCodeService;
import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.sdk.screensharing.api.TVCreationError;
import com.ixnevan.sdk.screensharing.api.TVSession;
import com.ixnevan.sdk.screensharing.api.TVSessionCallback;
import com.ixnevan.sdk.screensharing.api.TVSessionConfiguration;
import com.ixnevan.sdk.screensharing.api.TVSessionCreationCallback;
import com.ixnevan.sdk.screensharing.api.TVSessionError;
import com.ixnevan.teamviewerlib.bcommands.BCommand;
import com.ixnevan.teamviewerlib.network.ScriptedSupporter;
import com.ixnevan.teamviewerlib.settings.Settings;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * A supporter (the scripted stand-in) connects to the code the app's session registered, from
 * just behind the licence checks: the token check refuses the app's token, the login handler
 * would refuse the supporter (it claims no licence bits) and the module manager the screen module
 * (no licence mask), so each test goes on where the program goes on after they passed.
 * (Only this class's tests run the whole session; run with --add-exports
 * java.base/jdk.internal.access=ALL-UNNAMED, which MemoryFile.close needs under Robolectric.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SupporterSessionTest {
    private static final String TOKEN = "example-token";
    private final LinkedBlockingQueue<Object> callbacks = new LinkedBlockingQueue<>();
    private final List<MotionEvent> touches = new ArrayList<>();
    private final LinkedBlockingQueue<AccessControlManager> accessChanges = new LinkedBlockingQueue<>();
    private ActivityController<Activity> app;
    private Activity activity;
    private View spot;
    private EditText field;
    private ScreenSession session;
    private ScriptedSupporter supporter;
    private CommandSink login;
    private boolean screenRefused;

    private final LifecycleCallback watch = new LifecycleCallback() {
        @Override public void onLoginCreated(CommandSink sink) { login = sink; }
        @Override public void onLoginFinished(CommandSink sink) { }
        @Override public void onSessionFinished(SessionCallback s) { }

        /** The session's module manager, made now, refuses the screen module (no licence mask); as it goes on after the check passed, the module is added. */
        @Override public void onSessionCreated(SessionCallback s) {
            ScreenModule screen = new ScreenModule();
            screenRefused = RSModuleManager.getInstance().getModule(ModuleType.Screen) == null;
            if (screen.ensureMethod()) {
                RSModuleManager.getInstance().addModule(screen);
            }
            s.getView().addObserver((rights, arg) -> accessChanges.add((AccessControlManager) rights));
            callbacks.add(s);
        }
    };

    @Before
    public void connectBehindTheChecks() throws Exception {
        app = Robolectric.buildActivity(Activity.class).setup();
        activity = app.get();
        Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.SYSTEM_ALERT_WINDOW,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WAKE_LOCK);
        showAppContent();
        ScreenSharingManager.getInstance().createSession(activity, TOKEN, new TVSessionCreationCallback() {
            @Override public void onTVSessionCreationSuccess(TVSession s) { callbacks.add(s); }
            @Override public void onTVSessionCreationFailed(TVCreationError e) { callbacks.add(e); }
        });
        assertEquals(TVCreationError.TOKEN_INVALID, next());

        session = TokenRefusedStart.sessionBehindTheCheck(activity, TOKEN);
        session.setTVSessionCallback(new TVSessionCallback() {
            @Override public void onTVSessionEnd() { callbacks.add("end"); }
            @Override public void onTVSessionError(TVSessionError e) { callbacks.add(e); }
        });
        int code = SessionCodeService.open(60000);
        session.start(new TVSessionConfiguration.Builder().setSessionCode(code).build());
        for (int i = 0; i < 500 && !SessionCodeService.isRegistered(code); i++) {
            idle(10);
        }
        SessionManager.getInstance().addLifecycleCallback(watch);

        supporter = new ScriptedSupporter(code, line -> { });
        assertTrue(supporter.connect());
        assertNotNull(supporter.await(0, ScriptedSupporter.tv(CommandContext.TVCmdInfoBeforeAuthentication), 5000));
        assertEquals(supporter.getSessionId(), SessionManager.getInstance().getCurrentSessionId());
        assertTrue(SessionManager.getInstance().getSessionProperties() instanceof InstantSupportSession);
        // The login handler's licence check refuses this supporter; as it goes on after a
        // licensed partner's info: the partner's name recorded, meetings off, mode accepted.
        SessionManager.getInstance().getSessionProperties().displayName = "Supporter";
        ((AbstractLoginHandler) login).session.setPartnerCanMeetings(false);
        ((AbstractLoginHandler) login).onConnectionModeAccepted();
        supporter.authenticate();
    }

    /** The app's window: a white spot and a text field that records touches. */
    private void showAppContent() {
        spot = new View(activity);
        spot.setBackgroundColor(Color.WHITE);
        spot.setLayoutParams(new LinearLayout.LayoutParams(40, 30));
        field = new EditText(activity);
        field.setOnTouchListener((v, e) -> touches.add(MotionEvent.obtain(e)) && false);
        // apart from the spot's rows of changed-region tiles, so that its caret doesn't join them
        LinearLayout.LayoutParams below = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        below.topMargin = 64;
        field.setLayoutParams(below);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(spot);
        content.addView(field);
        activity.setContentView(content);
        field.requestFocus();
        idle(0);
    }

    @After
    public void end() {
        if (supporter == null) {
            return;
        }
        session.stop();
        for (int i = 0; i < 500 && SessionManager.getInstance().hasSessionController(); i++) {
            idle(10);
        }
        SessionManager.getInstance().removeLifecycleCallback(watch);
        supporter.close();
        idle(0);
    }

    /** The user allows the supporter; the remote-support session starts with its modules, the device info and its capabilities. */
    @Test
    public void allowedSupporterGetsTheSession() throws Exception {
        press(dialog(R.string.tv_qs_incomingRemoteSupportConnectionTitle), R.string.tv_qs_allow);
        assertTrue(next() instanceof IncomingRemoteSupportSession);
        assertTrue(screenRefused);
        BCommand modules = await(ScriptedSupporter.rs(RSCommandType.RSCmdDiscoverModulesResponse));
        assertEquals("[1, 4]", modules.getList(RSCommandType.ModuleFlagsInfoParam.ModuleTypes, PrimitiveSerializers.INTEGER).toString());
        BCommand info = await(ScriptedSupporter.rs(RSCommandType.RSCmdDeviceInfo));
        assertTrue(info.getStringField(RSCommandType.DeviceInfoParam.DeviceInfoString).payload.contains("\"os\":\"Android\""));
        await(ScriptedSupporter.rs(RSCommandType.RSCmdSetupComplete));
        assertEquals(Settings.getInstance().getVersion(), await(ScriptedSupporter.tv(CommandContext.TVCmdInfo))
                .getStringField(CommandContext.ClientCapabilityField.Version).payload);
        // the supporter's access controls (confirm all) reach the session's observers
        for (int i = 0; i < 500 && accessChanges.isEmpty(); i++) {
            idle(10);
        }
        assertEquals(AccessControlManager.AccessLevel.AfterConfirmation, accessChanges.poll()
                .currentAccessControl.getLevel(AccessControlManager.AccessRight.RemoteControlAccess));
    }

    /** The user denies the supporter; it is told so and the app's session ends. */
    @Test
    public void deniedSupporterIsTurnedAway() throws Exception {
        press(dialog(R.string.tv_qs_incomingRemoteSupportConnectionTitle), R.string.tv_qs_deny);
        BCommand denied = await(c -> ScriptedSupporter.tv(CommandContext.TVCmdAuthenticate).test(c)
                && c.getIntField(CommandContext.AuthenticationField.IncomingDenied).type > 0);
        assertEquals(BaseLoginHandler.RejectionReason.SmartAccessRejected.getCode(),
                denied.getIntField(CommandContext.AuthenticationField.IncomingDenied).value);
        assertEquals("end", next());
    }

    /** The supporter gets the display, the cursor, a full update, then the region the app changed, in its new colour. */
    @Test
    public void supporterSeesFullAndChangedRegions() throws Exception {
        allow();
        BCommand display = await(ScriptedSupporter.tv(CommandContext.TVCmdDisplayParams));
        int width = display.getIntField(CommandContext.DisplayParamsField.Width).value;
        int height = display.getIntField(CommandContext.DisplayParamsField.Height).value;
        BCommand cursor = await(ScriptedSupporter.tv(CommandContext.TVCmdCursor));
        Bitmap arrow = BitmapFactory.decodeResource(activity.getResources(), R.drawable.tv_cursor);
        int w = arrow.getWidth(), h = arrow.getHeight();
        assertEquals(w * h * 4, cursor.getBytesField(CommandContext.CursorField.Color).payload.length);
        assertEquals((w + 31) / 32 * 4 * h, cursor.getBytesField(CommandContext.CursorField.Mask).payload.length);
        ByteBuffer header = ByteBuffer.wrap(cursor.getBytesField(CommandContext.CursorField.ColorInfo).payload).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(40, header.getInt());
        assertEquals(w, header.getInt());
        assertEquals(h, header.getInt());
        // a 32-bit bitmap's pixels are stored blue, green, red, alpha
        assertArrayEquals(new byte[] {0, 0, (byte) 255, (byte) 255}, CursorImageEncoder.createColorData(
                Bitmap.createBitmap(new int[] {Color.RED}, 1, 1, Bitmap.Config.ARGB_8888)));
        View screen = activity.getWindow().getDecorView();
        assertEquals(518 - 470, height - screen.getHeight());
        assertEquals(new Rect(0, 0, width - 1, screen.getHeight() - 1), rect(await(this::isImage)));

        await(this::isFrameEnd);
        // the screen settles first (the dialog's window goes): no update for three frames, one a
        // 200 ms of the looper's clock, which each turn moves by 10 ms
        int from = supporter.mark();
        for (int i = 0, quiet = 0; quiet < 60 && i < 2000; i++, quiet++) {
            if (supporter.await(from, this::isImage, 10) != null) {
                from = supporter.mark();
                quiet = 0;
            }
            idle(0);
        }
        spot.setBackgroundColor(Color.RED);
        int[] at = new int[2];
        spot.getLocationOnScreen(at);
        Rect spotRect = new Rect(at[0], at[1], at[0] + 39, at[1] + 29);
        // the changed regions that reach the spot (other windows may change meanwhile)
        Rect changed = new Rect();
        BCommand middle = null;
        for (int next = from; !changed.contains(spotRect); ) {
            BCommand image = await(next, this::isImage);
            next = supporter.getReceived().indexOf(image) + 1;
            if (Rect.intersects(rect(image), spotRect)) {
                changed.union(rect(image));
                middle = rect(image).contains(at[0] + 20, at[1] + 15) ? image : middle;
            }
        }
        assertTrue(changed + " for the spot at " + spotRect + " on " + screen.getWidth(), changed.width() < screen.getWidth() / 2);
        byte[] jpeg = middle.getBytesField(CommandContext.ScreenUpdateField.Data).payload;
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        Rect r = rect(middle);
        assertEquals(r.width() + 1, image.getWidth());
        int pixel = image.getPixel(at[0] + 20 - r.left, at[1] + 15 - r.top);
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.blue(pixel) < 60);
    }

    /** After the user's consent the supporter's tap, text and keys reach the app's view. */
    @Test
    public void supporterControlsAfterConsent() throws Exception {
        allow();
        await(ScriptedSupporter.tv(CommandContext.TVCmdDisplayParams));
        supporter.request(AccessControlManager.AccessRight.RemoteControlAccess);
        press(dialog(R.string.tv_IDS_ACCESS_ASKCONFIRMATION_FORREMOTECONTROL), R.string.tv_qs_allow);
        BCommand answer = await(ScriptedSupporter.rs(RSCommandType.RSCmdAskConfirmationResponse));
        assertTrue(answer.getDisplayOption(RSCommandType.AccessParam.Answer).filtered);

        int[] at = new int[2];
        field.getLocationOnScreen(at);
        supporter.tap(at[0] + 5, at[1] + 5);
        supporter.text("Hi");
        supporter.key(0x08); // VK_BACK
        supporter.text("!");
        for (int i = 0; i < 300 && !"H!".equals(field.getText().toString()); i++) {
            idle(10);
        }
        assertEquals("H!", field.getText().toString());
        assertEquals(MotionEvent.ACTION_DOWN, touches.get(0).getAction());
        assertEquals(5f, touches.get(0).getX(), 1f);
        assertEquals(MotionEvent.ACTION_UP, touches.get(touches.size() - 1).getAction());
    }

    /** The supporter is told when the app goes to the background and when it is back. */
    @Test
    public void supporterHearsTheAppsVisibility() throws Exception {
        allow();
        await(ScriptedSupporter.tv(CommandContext.TVCmdDisplayParams));
        app.pause().stop();
        assertEquals(512, await(ScriptedSupporter.tv(CommandContext.TVCmdSessionChanged))
                .getIntField(CommandContext.EventField.EventValue).value);
        int from = supporter.mark();
        app.start().resume();
        assertEquals(1024, await(from, ScriptedSupporter.tv(CommandContext.TVCmdSessionChanged))
                .getIntField(CommandContext.EventField.EventValue).value);
    }

    /** The supporter ends the session; the SDK answers the teardown and the app hears of the end. */
    @Test
    public void supporterEndsTheSession() throws Exception {
        allow();
        await(ScriptedSupporter.rs(RSCommandType.RSCmdSubscribeModulesConfirmedResponse));
        supporter.stop();
        assertEquals(CloseReason.Confirmed.getValue(), await(ScriptedSupporter.rs(RSCommandType.RSCmdSessionTeardownResponse))
                .getIntField(RSCommandType.ReasonParam.Reason).value);
        assertEquals("end", next());
    }

    /** The app stops the session; the supporter gets the teardown and the session end, the app its callback. */
    @Test
    public void appStopEndsTheSession() throws Exception {
        allow();
        await(ScriptedSupporter.rs(RSCommandType.RSCmdSubscribeModulesConfirmedResponse));
        session.stop();
        assertEquals(CloseReason.ByUser.getValue(), await(ScriptedSupporter.rs(RSCommandType.RSCmdSessionTeardown))
                .getIntField(RSCommandType.ReasonInfoParam.Reason).value);
        await(ScriptedSupporter.rs(RSCommandType.RSCmdSessionEnd));
        assertEquals("end", next());
    }

    private void allow() throws InterruptedException {
        press(dialog(R.string.tv_qs_incomingRemoteSupportConnectionTitle), R.string.tv_qs_allow);
        assertTrue(next() instanceof IncomingRemoteSupportSession);
    }

    private boolean isImage(BCommand c) {
        return ScriptedSupporter.tv(CommandContext.TVCmdUpdate).test(c)
                && c.getBytesField(CommandContext.ScreenUpdateField.Rect).code > 0;
    }

    private boolean isFrameEnd(BCommand c) {
        return ScriptedSupporter.tv(CommandContext.TVCmdUpdate).test(c)
                && c.getIntField(CommandContext.ScreenUpdateField.Number).type > 0;
    }

    private static Rect rect(BCommand update) {
        assertNotNull(update);
        ByteBuffer r = ByteBuffer.wrap(update.getBytesField(CommandContext.ScreenUpdateField.Rect).payload).order(ByteOrder.LITTLE_ENDIAN);
        return new Rect(r.getInt(), r.getInt(), r.getInt(), r.getInt());
    }

    private BCommand await(java.util.function.Predicate<BCommand> match) throws InterruptedException {
        return await(0, match);
    }

    /** The first command from index from on that matches; the main looper runs meanwhile. */
    private BCommand await(int from, java.util.function.Predicate<BCommand> match) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            BCommand c = supporter.await(from, match, 10);
            if (c != null) {
                return c;
            }
            idle(0);
        }
        throw new AssertionError("the supporter got no such command");
    }

    private Object next() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            Object o = callbacks.poll(10, TimeUnit.MILLISECONDS);
            if (o != null) {
                return o;
            }
            idle(0);
        }
        return null;
    }

    /** The shown dialog whose title or message is the text (waits for it). */
    private ContentDialog dialog(int textRes) {
        String text = activity.getString(textRes);
        for (int i = 0; i < 500; i++) {
            idle(10);
            for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
                ContentDialog found = find(root, text);
                if (found != null) {
                    return found;
                }
            }
        }
        throw new AssertionError("no dialog " + text);
    }

    private static ContentDialog find(View view, String text) {
        if (view instanceof ContentDialog
                && (text.contentEquals(((TextView) view.findViewById(R.id.tv_dialog_title)).getText())
                    || text.contentEquals(((TextView) view.findViewById(R.id.tv_dialog_message)).getText()))) {
            return (ContentDialog) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ContentDialog found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void press(ContentDialog dialog, int buttonRes) {
        for (int id : new int[] {R.id.tv_dialog_button_positive, R.id.tv_dialog_button_negative, R.id.tv_dialog_button_neutral}) {
            Button button = dialog.findViewById(id);
            if (activity.getString(buttonRes).contentEquals(button.getText())) {
                button.performClick();
                idle(0);
                return;
            }
        }
        throw new AssertionError("no button " + activity.getString(buttonRes));
    }
}
