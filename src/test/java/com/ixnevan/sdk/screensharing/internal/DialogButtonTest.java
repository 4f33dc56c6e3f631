package com.ixnevan.sdk.screensharing.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.teamviewerlib.network.Network;
import com.ixnevan.teamviewerlib.network.InterProcessGUIConnector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The session's dialogs: shown in the bubble's side panel, each button reaches the callback bound to it. */
@RunWith(RobolectricTestRunner.class)
public class DialogButtonTest {
    private Application app;
    private SideContentWidget panel;
    private ScreenSession session;
    private final List<ConfirmationResult> answers = new ArrayList<>();
    private final List<Dialog> timedOut = new ArrayList<>();

    /** Bound by name, as the SDK binds its dialogs' buttons. */
    public final ResultCallback onTimedOut = new ResultCallback() {
        @Override
        public void onResult(Dialog sender) {
            timedOut.add(sender);
        }
    };

    /** The login handler of an incoming supporter, as far as the confirmation dialog reaches it. */
    private final CommandSink login = new CommandSink() {
        @Override
        public void onSessionEvent(ConfirmationResult result) {
            answers.add(result);
        }

        @Override
        public void onParticipantEvent(ChangeListener listener) {
        }

        @Override
        public void onStop() {
        }

        @Override
        public BuddyItem getConnectionInfo() {
            // The request holds empty byte arrays; only the display name matters to the dialog
            // text.
            BuddyItem supporter = new InstantSupportSession(new InstantSupportRequest("s1", new byte[0], new byte[0]), 1);
            supporter.displayName = "Sam Supporter";
            return supporter;
        }
    };

    @Before
    public void showBubble() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        app = activity.getApplication();
        // the library initialization of createSession (off the main thread, which it waits for)
        TokenRefusedStart.initializeLibraries(app);
        ActivityProvider provider = new ApplicationLifecycleHandlerImpl(activity);
        WidgetSession bubble = new WidgetSession(app, provider);
        panel = new SideContentWidget(app);
        bubble.setController(panel);
        bubble.show();
        bubble.allowShow();
        session = new ScreenSession(app, provider, bubble, new WaitingView(app), new TrashWidget(app, provider),
                new WebsiteUrlWidget(app), "token");
        // Runs the view work posted while the bubble was being shown, so the panel holds its
        // content before a test looks at it.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ContentDialog shownDialog() {
        TextView message = panel.findViewById(R.id.tv_dialog_message);
        // The dialog is the grandparent of the message view, so this depends on the dialog
        // layout's nesting. A null result means no dialog is shown.
        return message == null ? null : (ContentDialog) message.getParent().getParent();
    }

    @Test
    public void confirmationButtonsReachTheirCallbacksOnce() {
        session.onLoginCreated(login);
        session.onSessionStart(login);
        idle();
        ContentDialog first = shownDialog();
        assertTrue(((TextView) first.findViewById(R.id.tv_dialog_message)).getText().toString().contains("Sam Supporter"));
        Button firstAllow = first.findViewById(R.id.tv_dialog_button_positive);
        // One click gives exactly one answer and removes the dialog.
        firstAllow.performClick();
        idle();
        assertEquals(List.of(ConfirmationResult.CONFIRMATION_ACCEPT), answers);
        assertNull(shownDialog());

        // the next request gets a dialog of its own; the answered one's button is unbound
        session.onSessionStart(login);
        idle();
        ContentDialog second = shownDialog();
        // The answered dialog's button is pressed again. Because answers ends up holding only
        // ACCEPT then DENY, that press reaches no callback.
        firstAllow.performClick();
        ((Button) second.findViewById(R.id.tv_dialog_button_negative)).performClick();
        idle();
        assertEquals(List.of(ConfirmationResult.CONFIRMATION_ACCEPT, ConfirmationResult.CONFIRMATION_DENY), answers);
    }

    @Test
    public void unansweredDialogAnswersNegativeWhenItsTimeRunsOut() throws Exception {
        ConfirmationRegistry registry = DialogHolder.getDialogFactory();
        Dialog dialog = registry.createDialog();
        dialog.setMessage(R.string.tv_IDS_ACCESS_ASKCONFIRMATION_FORREMOTECONTROL);
        dialog.setPositiveButton(R.string.tv_qs_allow);
        dialog.setNegativeButton(R.string.tv_qs_deny);
        // The wait loop below allows up to 300 × 10 ms, about 3 s, for this timeout to fire.
        dialog.setTimeout(1);
        // The timeout is bound to the negative button's result, so it counts as a negative answer.
        registry.register(this, new DialogButtonEvent("onTimedOut", dialog.getButtonResult(),
                DialogButtonEvent.ButtonType.Negative));
        dialog.show();
        idle();
        assertSame(dialog, shownDialog());

        for (int i = 0; i < 300 && timedOut.isEmpty(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertEquals(List.of(dialog), timedOut);
        idle();
        assertNull(shownDialog());
    }

    @Test
    public void reconnectNoticeShowsWhileTheConnectionIsDown() throws Exception {
        // a supporter is connected (the network bridge's callback)
        SessionManager manager = SessionManager.getInstance();
        // The bridge's incoming-connection callback is private and static, so it is invoked with a
        // null receiver. Session id 4712 is used again for the reconnect commands and the session
        // end.
        Method incoming = Network.class.getDeclaredMethod("onIncomingConnection", int.class, String.class,
                byte[].class, byte[].class);
        incoming.setAccessible(true);
        incoming.invoke(null, 4712, "s12-345-679", new byte[256], new byte[16]);
        // The controller is set up off the test thread; this waits up to 5 s for it.
        for (int i = 0; i < 500 && !manager.hasSessionController(); i++) {
            Thread.sleep(10);
        }
        idle();
        ContentDialog before = shownDialog();

        // the core loses the connection and reconnects: twice "show", then "hide" (its session command callback)
        Method fromCore = InterProcessGUIConnector.class.getDeclaredMethod("onSessionCommand", long.class);
        fromCore.setAccessible(true);
        // A second "show" must not add a second notice, so the count stays 1. The final "hide"
        // must bring back the dialog shown before.
        for (boolean show : new boolean[] {true, true, false}) {
            TeamViewerSessionCommand reconnect = new TeamViewerSessionCommand(Command.ReconnectMessage, 4712);
            reconnect.put(Command.ViewMode.Show, show);
            fromCore.invoke(null, reconnect.getHandle());
            idle();
            if (show) {
                TextView notice = (TextView) ((ViewGroup) shownDialog().findViewById(R.id.tv_dialog_custom_container))
                        .getChildAt(0);
                assertEquals(app.getString(R.string.tv_message_TcpReconnectStarted), notice.getText().toString());
                assertEquals(1, ((ViewGroup) shownDialog().findViewById(R.id.tv_dialog_custom_container)).getChildCount());
            }
        }
        assertSame(before, shownDialog());
        // Ends the session so the singleton's session does not carry over into other tests.
        manager.onConnectionEvent(4712, ConnectionEvent.ConnectionEventType.ACTION_SESSION_ENDED);
        idle();
    }
}
