package com.ixnevan.start;

import static com.ixnevan.sdk.screensharing.internal.TokenRefusedStart.idle;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnevan.example.HostActivity;
import com.ixnevan.incomingsessionlib.instantsupport.SessionCodeService;
import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.sdk.screensharing.api.TVSession;
import com.ixnevan.sdk.screensharing.api.TVSessionCallback;
import com.ixnevan.sdk.screensharing.api.TVSessionConfiguration;
import com.ixnevan.sdk.screensharing.api.TVSessionError;
import com.ixnevan.sdk.screensharing.internal.AccessControlManager;
import com.ixnevan.sdk.screensharing.internal.CommandContext;
import com.ixnevan.sdk.screensharing.internal.CommandSink;
import com.ixnevan.sdk.screensharing.internal.ContentDialog;
import com.ixnevan.sdk.screensharing.internal.EventListener2;
import com.ixnevan.sdk.screensharing.internal.EventParam;
import com.ixnevan.sdk.screensharing.internal.EventProperties;
import com.ixnevan.sdk.screensharing.internal.LifecycleCallback;
import com.ixnevan.sdk.screensharing.internal.ModuleManager;
import com.ixnevan.sdk.screensharing.internal.ModuleType;
import com.ixnevan.sdk.screensharing.internal.RSCommandType;
import com.ixnevan.sdk.screensharing.internal.RSModuleManager;
import com.ixnevan.sdk.screensharing.internal.RemoteSupportModule;
import com.ixnevan.sdk.screensharing.internal.ScreenSession;
import com.ixnevan.sdk.screensharing.internal.SessionCallback;
import com.ixnevan.sdk.screensharing.internal.SessionController;
import com.ixnevan.sdk.screensharing.internal.SessionManager;
import com.ixnevan.sdk.screensharing.internal.TokenRefusedStart;
import com.ixnevan.teamviewerlib.bcommands.BCommand;
import com.ixnevan.teamviewerlib.event.EventHub;
import com.ixnevan.teamviewerlib.network.ScriptedSupporter;
import com.ixnevan.teamviewerlib.network.ShadowInterProcessGUIConnector;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Runs a supporter's session with the example host app and prints what happened (the app's
 * callbacks, the dialogs shown and the button pressed on them, the commands both sides sent):
 *
 *     mvn -q test -Dtest=SupporterStart -Dactions=start/supporter-actions.txt
 *
 * The licence checks stay in force and the run starts behind them: the SDK token check refuses the
 * app's token, so the run builds the session as TVSessionInitializer.createSession does after a
 * valid token; the supporter (the scripted stand-in) claims no licence bits, so the login handler
 * would refuse it and the module manager the screen module: the run goes on where the program goes
 * on after those checks passed. The actions file is described in start/supporter-actions.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SupporterStart {
    private static final String TOKEN = "example-token";
    private static final String NAME = "Supporter";

    private ActivityController<HostActivity> app;
    private ScreenSession session;
    private ScriptedSupporter supporter;
    private CommandSink login;
    private final List<ContentDialog> dialogsSeen = new ArrayList<>();

    @Test
    public void run() throws Exception {
        List<String> actions = Files.readAllLines(Paths.get(System.getProperty("actions", "start/supporter-actions.txt")));

        // Faults on the SDK's threads are printed (the SDK's crash handler passes them on to this one).
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            print("uncaught on thread " + thread.getName() + ": " + e);
            e.printStackTrace(System.out);
        });
        // The host app asks for a session; the token check refuses it (TOKEN_INVALID).
        app = Robolectric.buildActivity(HostActivity.class, new Intent().putExtra("token", TOKEN));
        Shadows.shadowOf(app.get().getApplication()).grantPermissions(Manifest.permission.SYSTEM_ALERT_WINDOW,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WAKE_LOCK);
        app.setup();
        showAppContent();
        print("app: createSession(token \"" + TOKEN + "\")");
        String created = null;
        for (int i = 0; i < 1000 && created == null; i++) {
            idle(10);
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HostActivity")) {
                created = item.msg;
            }
        }
        print("app: " + created + " (the token check refuses every token); the run goes on behind the check");
        startBehindTheTokenCheck();

        for (String line : actions) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            print("--- " + line);
            act(line.split("\\s+", 2)[0], line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "");
        }
        idle(500);
        print("--- end of the actions");
        if (SessionManager.getInstance().hasSessionController()) {
            print("app: stop() (the session is still running)");
            session.stop();
            for (int i = 0; i < 500 && SessionManager.getInstance().hasSessionController(); i++) {
                idle(10);
            }
        }
        idle(200);
        summary();
        supporter.close();
    }

    /** The host app's window: a text field that prints what reaches it. */
    private void showAppContent() {
        EditText field = new EditText(app.get());
        field.setOnTouchListener((v, e) -> {
            print("app: the text field got touch " + MotionEvent.actionToString(e.getAction()) + " at (" + (int) e.getX() + "," + (int) e.getY() + ")");
            return false;
        });
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) { print("app: the text field now reads \"" + s + "\""); }
        });
        app.get().setContentView(field);
        field.requestFocus();
        idle(0);
    }

    /** As TVSessionInitializer.createSession goes on after a valid token, and the app's callback then. */
    private void startBehindTheTokenCheck() throws Exception {
        session = TokenRefusedStart.sessionBehindTheCheck(app.get(), TOKEN);
        print("app: onTVSessionCreationSuccess");
        session.setTVSessionCallback(new TVSessionCallback() {
            @Override public void onTVSessionEnd() { print("app: onTVSessionEnd"); }
            @Override public void onTVSessionError(TVSessionError error) { print("app: onTVSessionError " + error); }
        });
        int code = SessionCodeService.open(10 * 60 * 1000);
        print("supporter's service: session code " + code + " opened");
        session.start(new TVSessionConfiguration.Builder().setSessionCode(code).build());
        print("app: start(session code " + code + ")");
        for (int i = 0; i < 500 && !SessionCodeService.isRegistered(code); i++) {
            idle(10);
        }
        print("core: session code " + code + (SessionCodeService.isRegistered(code) ? " registered" : " NOT registered"));

        SessionManager.getInstance().addLifecycleCallback(new LifecycleCallback() {
            @Override public void onLoginCreated(CommandSink sink) { login = sink; }
            @Override public void onLoginFinished(CommandSink sink) { }
            @Override public void onSessionCreated(SessionCallback s) {
                print("SDK: remote-support session created (" + s.getClass().getSimpleName() + ")");
                // The session's module manager, made now, refuses the screen module without the
                // partner's licence mask; as it goes on after the check passed, the module is added.
                RSModuleManager manager = RSModuleManager.getInstance();
                Object screen = ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(
                        SupporterStart.class.getClassLoader(), "com.ixnevan.sdk.screensharing.internal.ScreenModule"));
                if (manager.getModule(ModuleType.Screen) == null && (boolean) ReflectionHelpers.callInstanceMethod(screen, "ensureMethod")) {
                    ReflectionHelpers.callInstanceMethod(ModuleManager.class, manager, "addModule",
                            ClassParameter.from(RemoteSupportModule.class, screen));
                    print("run: the module manager's licence check refused the screen module (no licence mask); the run adds it as the manager does after the check passed");
                }
            }
            @Override public void onSessionFinished(SessionCallback s) { print("SDK: remote-support session finished"); }
        });
        EventHub.getInstance().addListener(new EventListener2() {
            @Override public void onEvent(EventHub.EventType type, EventProperties data) {
                print("SDK: connection event " + data.getEnumValue(EventParam.EP_SESSION_CONNECTION_STATE));
            }
        }, EventHub.EventType.EVENT_SESSION_CONNECTION_STATE_UPDATE);

        supporter = new ScriptedSupporter(code, this::print);
        if (!supporter.connect()) {
            throw new AssertionError("the supporter could not connect to " + code);
        }
        if (supporter.await(0, ScriptedSupporter.tv(CommandContext.TVCmdInfoBeforeAuthentication), 10000) == null) {
            throw new AssertionError("no info before authentication from the SDK");
        }
        // The login handler's licence check would refuse this supporter (no licence bits); the
        // run goes on where the handler leaves a licensed partner after accepting its info.
        print("run: the login handler's licence check would refuse the supporter (no licence bits); the run goes on where it leaves a licensed partner");
        SessionManager.getInstance().getSessionProperties().displayName = NAME;
        SessionController controller = ReflectionHelpers.getField(login, "session");
        controller.setPartnerCanMeetings(false);
        ReflectionHelpers.callInstanceMethod(Class.forName("com.ixnevan.sdk.screensharing.internal.AbstractLoginHandler"),
                login, "onConnectionModeAccepted");
        supporter.authenticate();
    }

    private void act(String verb, String rest) throws Exception {
        String[] args = rest.split("\\s+");
        switch (verb) {
            case "expect":
                answer(R.string.tv_qs_incomingRemoteSupportConnectionTitle, rest);
                if (rest.equalsIgnoreCase("deny")) {
                    awaitEnd();
                } else {
                    // the session is up once the screen is shared
                    awaitCommand(0, ScriptedSupporter.tv(CommandContext.TVCmdDisplayParams));
                }
                break;
            case "request": {
                AccessControlManager.AccessRight right = AccessControlManager.AccessRight.valueOf(args[0]);
                int from = supporter.mark();
                supporter.request(right);
                if (args.length > 1) {
                    answer(R.string.tv_IDS_ACCESS_ASKCONFIRMATION_FORREMOTECONTROL, args[1]);
                }
                awaitCommand(from, ScriptedSupporter.rs(RSCommandType.RSCmdAskConfirmationResponse));
                break;
            }
            case "tap":
                supporter.tap(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
                idle(300);
                break;
            case "text":
                supporter.text(rest);
                idle(300);
                break;
            case "key":
                supporter.key(Integer.decode(args[0]));
                idle(300);
                break;
            case "marker":
                supporter.marker(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
                idle(300);
                break;
            case "clipboard": {
                supporter.clipboard(rest);
                idle(300);
                ClipData clip = ((ClipboardManager) app.get().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
                print("device: the clipboard holds \"" + (clip == null ? null : clip.getItemAt(0).getText()) + "\"");
                break;
            }
            case "wait":
                for (long end = System.currentTimeMillis() + Long.parseLong(args[0]); System.currentTimeMillis() < end; ) {
                    idle(10);
                    noteDialogs();
                }
                break;
            case "stop":
                supporter.stop();
                awaitEnd();
                break;
            case "app":
                if (args[0].equals("background")) {
                    app.pause().stop();
                    idle(1500);
                } else if (args[0].equals("foreground")) {
                    app.start().resume();
                    idle(500);
                } else if (args[0].equals("stop")) {
                    session.stop();
                    awaitEnd();
                }
                break;
            default:
                print("run: unknown action \"" + verb + "\"");
        }
    }

    private void awaitEnd() {
        for (int i = 0; i < 1000 && SessionManager.getInstance().hasSessionController(); i++) {
            idle(10);
        }
        idle(200);
    }

    private void awaitCommand(int from, java.util.function.Predicate<BCommand> match) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            if (supporter.await(from, match, 10) != null) {
                return;
            }
            idle(0);
            noteDialogs();
        }
        print("run: no answer from the SDK");
    }

    /** Waits for the dialog with the text as title or message, prints it and presses allow or deny. */
    private void answer(int textRes, String button) {
        String text = app.get().getString(textRes);
        for (int i = 0; i < 1000; i++) {
            idle(10);
            noteDialogs();
            for (ContentDialog dialog : dialogsSeen) {
                if (dialog.isAttachedToWindow() && (text.contentEquals(title(dialog)) || text.contentEquals(message(dialog)))) {
                    Button b = dialog.findViewById(button.equalsIgnoreCase("deny")
                            ? R.id.tv_dialog_button_negative : R.id.tv_dialog_button_positive);
                    print("user: presses \"" + b.getText() + "\" on \"" + title(dialog) + "\"");
                    b.performClick();
                    idle(100);
                    return;
                }
            }
        }
        print("run: no dialog \"" + text + "\" was shown");
    }

    /** Prints each dialog the first time it is shown. */
    private void noteDialogs() {
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            collect(root);
        }
    }

    private void collect(View view) {
        if (view instanceof ContentDialog && view.isAttachedToWindow() && !dialogsSeen.contains(view)) {
            ContentDialog dialog = (ContentDialog) view;
            dialogsSeen.add(dialog);
            List<String> buttons = new ArrayList<>();
            for (int id : new int[] {R.id.tv_dialog_button_positive, R.id.tv_dialog_button_neutral, R.id.tv_dialog_button_negative}) {
                Button b = dialog.findViewById(id);
                if (b.getVisibility() == View.VISIBLE) {
                    buttons.add("[" + b.getText() + "]");
                }
            }
            print("dialog shown: \"" + title(dialog) + "\" \"" + message(dialog) + "\" " + String.join(" ", buttons));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static CharSequence title(ContentDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tv_dialog_title)).getText();
    }

    private static CharSequence message(ContentDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tv_dialog_message)).getText();
    }

    private void summary() {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (BCommand c : supporter.getReceived()) {
            String what = ScriptedSupporter.describe(c).split(" ")[0];
            counts.merge(what, 1, Integer::sum);
        }
        print("--- the SDK sent the supporter: " + counts);
        print("--- the session's statistics the SDK reported to the core: "
                + ShadowInterProcessGUIConnector.getStatistics(supporter.getSessionId()));
    }

    private void print(String line) {
        System.out.println("[supporter-run] " + line);
    }
}
