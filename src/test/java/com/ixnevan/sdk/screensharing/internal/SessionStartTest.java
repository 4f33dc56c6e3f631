package com.ixnevan.sdk.screensharing.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.ixnevan.incomingsessionlib.instantsupport.SessionCodeService;
import com.ixnevan.sdk.screensharing.api.TVSessionCallback;
import com.ixnevan.sdk.screensharing.api.TVSessionConfiguration;
import com.ixnevan.sdk.screensharing.api.TVSessionError;
import com.ixnevan.teamviewerlib.network.ShadowNetwork;
import com.ixnevan.teamviewerlib.settings.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A created session starts with a session code, or with a configuration id (code made from the
 * downloaded configuration, and made again after a reconnect); the session-code service refuses an
 * unknown, expired or closed code. Begins just past the token check, as TVSessionInitializer.createSession.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionStartTest {
    /**
     * Each test gets a fresh folder that serves the downloaded configuration, so no configuration
     * is left over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;
    /**
     * Filled by the callback in order, so assertions can check the order of errors and the end;
     * start() clears it.
     */
    private final List<Object> events = new ArrayList<>();

    @Before
    public void initializedAndOnline() throws Exception {
        // The library needs a running activity's application before a session can be made.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        TokenRefusedStart.initializeLibraries(activity.getApplication());
        goOnline();
    }

    /**
     * A session starts only while the keep-alive is online, so this runs before every start.
     */
    private void goOnline() {
        KeepAliveManager.getInstance().goOnline();
        // Returns once online or after about 20 s; a start made while still offline shows up as
        // failing assertions later.
        await(() -> KeepAliveManager.getInstance().isOnline());
    }

    /** The session as TVSessionInitializer.createSession makes it once the token is valid. */
    private ScreenSession start(TVSessionConfiguration configuration) {
        Application app = activity.getApplication();
        ActivityProvider provider = new ApplicationLifecycleHandlerImpl(activity);
        ScreenSession session = new ScreenSession(app, provider, new WidgetSession(app, provider), new WaitingView(app),
                new TrashWidget(app, provider), new WebsiteUrlWidget(app), "token");
        // Clearing here means each start's events are judged on their own.
        events.clear();
        session.setTVSessionCallback(new TVSessionCallback() {
            @Override
            public void onTVSessionEnd() {
                events.add("end");
            }

            @Override
            public void onTVSessionError(TVSessionError error) {
                events.add(error);
            }
        });
        session.start(configuration);
        return session;
    }

    /**
     * Runs the main looper between checks because the session posts its work there. The limit is
     * 2000 turns of 10 ms, about 20 s. It never fails itself, so the caller must assert the
     * result.
     */
    private static void await(BooleanSupplier condition) {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle lets work posted by the final state change run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Zero means no code has been stored yet; the config test waits for a nonzero value.
     */
    private static int lastCode() {
        return Settings.getInt(Settings.Scope.USER, SettingsKey.P_CQS_LAST_INSTANTSUPPORT_SESSIONID);
    }

    @Test
    public void startsWithSessionCodeOrConfigIdReusingTheCode() throws Exception {
        // 60000 keeps the code open for the whole test. The registration below is awaited, not
        // assumed at start.
        int code = SessionCodeService.open(60000);
        ScreenSession session = start(new TVSessionConfiguration.Builder().setSessionCode(code).build());
        await(() -> SessionCodeService.isRegistered(code));
        session.stop();
        await(() -> events.contains("end"));
        // Stopping must unregister the code, and the only event must be the end, with no error.
        assertFalse(SessionCodeService.isRegistered(code));
        assertEquals(List.of("end"), events);
        // The next start needs the keep-alive online again, as in setup.
        goOnline();

        // The config id names the folder the server serves from, and the JSON file in it is the
        // configuration that is downloaded.
        File config = new File(folder.newFolder("configs"), "cfg-1");
        config.mkdir();
        Files.write(new File(config, "TeamViewer.json").toPath(), "{\"revision\":3}".getBytes(StandardCharsets.UTF_8));
        ConfigServer server = new ConfigServer(config.getParentFile());
        // Points the download at the local server started here.
        Settings.setString(Settings.Scope.MACHINE, ConfigKey.P_CONFIG_DOWNLOAD_HOST, server.start());
        // The default socket factory is shared by everything in the JVM, so it is saved here and
        // restored in finally even if an assertion fails.
        SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Lets the HTTPS client accept the local server's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSocketFactory());
        try {
            TVSessionConfiguration byConfig = new TVSessionConfiguration.Builder().setConfigId("cfg-1")
                    .setSessionCodeName("Example").setDescription("printer").build();
            start(byConfig);
            // The code is made only after the configuration has been downloaded. The stored code
            // and its registration are awaited together so neither is read half done.
            await(() -> lastCode() != 0 && SessionCodeService.isRegistered(lastCode()));
            int made = lastCode();
            assertTrue(SessionCodeService.isRegistered(made));

            // keep-alive lost: the session ends and keeps its code; online again, the same code is made
            ShadowNetwork.dropKeepAlive();
            // Losing the keep-alive ends the session without stop() being called.
            await(() -> events.contains("end"));
            goOnline();
            session = start(byConfig);
            await(() -> SessionCodeService.isRegistered(made));
            // After reconnecting, the same configuration yields the same stored code, not a new
            // one.
            assertEquals(made, lastCode());
            session.stop();
            await(() -> events.contains("end"));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
            server.stop();
        }
    }

    @Test
    public void unknownExpiredAndClosedCodesAreRefused() {
        // A lifetime of 0 makes the code expired as soon as it is opened.
        int expired = SessionCodeService.open(0);
        int closed = SessionCodeService.open(60000);
        SessionCodeService.close(closed);
        // 4711 is never opened, so it is unknown. The codes line up index by index with the errors
        // below.
        int[] codes = {4711, expired, closed};
        TVSessionError[] errors = {TVSessionError.SESSIONCODE_INVALID, TVSessionError.SESSIONCODE_EXPIRED,
                TVSessionError.SESSIONCODE_CLOSED};
        for (int i = 0; i < codes.length; i++) {
            start(new TVSessionConfiguration.Builder().setSessionCode(codes[i]).build());
            await(() -> events.contains("end"));
            // Exactly one error, the matching one, comes before the end, with nothing else.
            assertEquals(List.of(errors[i], "end"), events);
            // Each refused start leaves the next one needing the keep-alive online again.
            goOnline();
        }
    }
}
