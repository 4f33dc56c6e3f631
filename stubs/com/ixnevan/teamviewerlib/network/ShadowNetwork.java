package com.ixnevan.teamviewerlib.network;

import com.ixnevan.incomingsessionlib.instantsupport.SessionCodeService;
import com.ixnevan.sdk.screensharing.internal.BuddyCommand;
import com.ixnevan.sdk.screensharing.internal.CommandType;
import com.ixnevan.sdk.screensharing.internal.ConfigKey;
import com.ixnevan.sdk.screensharing.internal.KeepAliveManager;
import com.ixnevan.teamviewerlib.bcommands.BCommand;
import com.ixnevan.teamviewerlib.crypto.NativeCryptoInterface;
import com.ixnevan.teamviewerlib.settings.Settings;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;
import java.util.function.LongConsumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the network layer of the native core behind Network, up to the vendor's servers. Its
 * work runs on one core thread, in order.
 * <ul>
 * <li>Keep-alive: start() connects to the keep-alive servers; stop() closes the connection,
 * dropKeepAlive() is the servers losing it. The core writes the connection's state into the logged-in
 * setting (MACHINE Is_Logged_In); KeepAliveManager listens to it and raises the keep-alive state
 * events on the event hub.</li>
 * <li>Commands over keep-alive (buddy commands) go to AccountServer while connected; its answers come
 * back through KeepAliveManager.addKeepAliveListener, in order.</li>
 * <li>connect* (outgoing) are the master's answers (AccountServer).</li>
 * <li>Incoming: connectSupporter(code) is the servers routing a supporter to the device that registered
 * the session code (SessionCodeService); the core calls Network.onIncomingConnection with an SRP
 * verifier of the code (identity: the support session id, the code itself).</li>
 * <li>Session commands (send) go to the listener the supporter sets; closing or cancelling a session's
 * connection is told to the connection-closed listener.</li>
 * </ul>
 */
@DoNotInstrument
@Implements(Network.class)
public class ShadowNetwork {
    private static final Object LOCK = new Object();
    private static final ExecutorService CORE = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "core-network");
        t.setDaemon(true);
        return t;
    });

    private static boolean connecting;
    private static boolean connected;
    private static int lastSessionId = 1000;
    private static LongConsumer sessionCommandListener;
    private static IntConsumer connectionClosedListener;

    /** Runs work of the core (its network replies and callbacks) on the core thread. */
    public static void post(Runnable work) {
        CORE.execute(work);
    }

    public static boolean isConnected() {
        synchronized (LOCK) {
            return connected;
        }
    }

    /** The servers lose the keep-alive connection. */
    public static void dropKeepAlive() {
        synchronized (LOCK) {
            connecting = false;
            connected = false;
        }
        SessionCodeService.deviceOffline();
        post(() -> Settings.setValue(Settings.Scope.MACHINE, ConfigKey.P_IS_LOGGED_IN, false));
    }

    public static void setSessionCommandListener(LongConsumer listener) {
        sessionCommandListener = listener;
    }

    public static void setConnectionClosedListener(IntConsumer listener) {
        connectionClosedListener = listener;
    }

    @Implementation
    protected static void start() {
        synchronized (LOCK) {
            if (connecting || connected) {
                return;
            }
            connecting = true;
        }
        post(ShadowNetwork::tryConnect);
    }

    /** A connection attempt of the core; stop() before it ends it. */
    private static void tryConnect() {
        synchronized (LOCK) {
            if (!connecting) {
                return;
            }
            connecting = false;
            connected = true;
        }
        Settings.setValue(Settings.Scope.MACHINE, ConfigKey.P_IS_LOGGED_IN, true);
    }

    @Implementation
    protected static void stop() {
        synchronized (LOCK) {
            connecting = false;
            connected = false;
        }
        SessionCodeService.deviceOffline();
        post(() -> Settings.setValue(Settings.Scope.MACHINE, ConfigKey.P_IS_LOGGED_IN, false));
    }

    @Implementation
    protected static void jniSendKeepAliveCommand(long commandHandle) {
        final BCommand command = new BCommand(commandHandle);
        if (!isConnected() || command.getCommandType() != CommandType.BuddyCommand) {
            return;
        }
        post(() -> {
            List<BCommand> answers = AccountServer.onCommand(command);
            for (BCommand answer : answers) {
                KeepAliveManager.getInstance().addKeepAliveListener(new BuddyCommand(answer));
            }
        });
    }

    @Implementation
    protected static void jniSendSessionCommand(long commandHandle) {
        LongConsumer listener = sessionCommandListener;
        if (listener != null) {
            listener.accept(commandHandle);
        }
    }

    @Implementation
    protected static void send(int sessionId) {
        closed(sessionId);
    }

    @Implementation
    protected static void cancelConnection(int sessionId) {
        closed(sessionId);
    }

    private static void closed(int sessionId) {
        IntConsumer listener = connectionClosedListener;
        if (listener != null) {
            listener.accept(sessionId);
        }
    }

    @Implementation
    protected static ConnectionParam connectRemoteControl(String token, String serverAddress, int sessionId) {
        return AccountServer.connectRemoteControl(token, serverAddress, sessionId);
    }

    @Implementation
    protected static ConnectionParam connectInstantSupport(String supportSessionId, int sessionId, String userName, String password) {
        return AccountServer.connectInstantSupport(supportSessionId, sessionId, userName, password);
    }

    @Implementation
    protected static ConnectionParam connectFiletransfer(String accessKey, int sessionId) {
        return AccountServer.connectFiletransfer(accessKey, sessionId);
    }

    @Implementation
    protected static ConnectionParam connectMeeting(String accessCode, int sessionId, String partnerId, String partnerName, int groupId, int timeout, int flags) {
        return AccountServer.connectMeeting(accessCode, sessionId, partnerId, partnerName, groupId, timeout, flags);
    }

    /**
     * A supporter connects to a session code: returns the new session id, or 0 when no device online
     * has registered the code.
     */
    public static int connectSupporter(int sessionCode) {
        final int sessionId;
        synchronized (LOCK) {
            if (!connected || !SessionCodeService.isRegistered(sessionCode)) {
                return 0;
            }
            sessionId = ++lastSessionId;
        }
        String supportSessionId = String.valueOf(sessionCode);
        NativeCryptoInterface crypto = new NativeCryptoInterface();
        crypto.initialize();
        byte[] salt = crypto.createSalt();
        byte[] verifier = crypto.createPasswordVerifier(salt, supportSessionId, String.valueOf(sessionCode));
        crypto.shutdown();
        ReflectionHelpers.callStaticMethod(Network.class, "onIncomingConnection",
                ClassParameter.from(int.class, sessionId), ClassParameter.from(String.class, supportSessionId),
                ClassParameter.from(byte[].class, verifier), ClassParameter.from(byte[].class, salt));
        return sessionId;
    }
}
