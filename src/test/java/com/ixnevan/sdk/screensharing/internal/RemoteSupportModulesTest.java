package com.ixnevan.sdk.screensharing.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import com.ixnevan.sdk.screensharing.internal.RSCommandType.ModuleFlagsParam;
import com.ixnevan.sdk.screensharing.internal.RSCommandType.ModuleParam;
import com.ixnevan.sdk.screensharing.internal.RSCommandType.ModuleStatusParam;
import com.ixnevan.sdk.screensharing.internal.RSCommandType.ModuleTypesOnlyParam;
import com.ixnevan.teamviewerlib.event.EventHub;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Each remote-support module answers the supporter's commands as the session hands them to RSModuleManager,
 * with a module filter of the test's own that allows every module. Modules behind the licence mask are added as
 * RSModuleManager's constructor does once the mask allowed them (the supporter sends no licence bits).
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteSupportModulesTest {

    /**
     * RS messages the manager sends, read in order by next().
     */
    private final LinkedBlockingQueue<RemoteSupportMessage> rsSent = new LinkedBlockingQueue<>();
    /**
     * TV-channel commands the manager sends, such as outgoing chat.
     */
    private final LinkedBlockingQueue<StreamCommand> tvSent = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<EventProperties> events = new LinkedBlockingQueue<>();
    /**
     * A single listener instance, so tearDown can remove it whatever events a test added it for.
     */
    private final EventListener2 eventListener = (type, props) -> events.add(props);
    private Application app;
    private RSModuleManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ContextHelper.setContext(app);
        TvNotificationManager.setContext(app);
        // Every module type is allowed. tearDown restores ScreenModuleFilter so later tests see
        // the usual filter.
        ModuleConfig.setFactory(type -> true);
        manager = RSModuleManager.getInstance();
        // The session reports run for the whole test.
        manager.setStatus(() -> ScreenSharingStatus.SessionState.run);
    }

    @After
    public void tearDown() {
        EventHub.getInstance().removeListener(eventListener);
        // The manager and monitor singletons are released so the next test starts with fresh ones.
        RSModuleManager.release();
        SubscriptionCleaner.destroy();
        SessionCleaner.resetInstance();
        ModuleConfig.setFactory(new ScreenModuleFilter());
    }

    @Test
    public void nudgeNotifiesAndOpenUriOpensTheLink() throws Exception {
        start(ModuleType.Nudge, null);
        start(ModuleType.OpenUri, null);
        EventHub.getInstance().addListener(eventListener, EventHub.EventType.EVENT_RS_INFO_MESSAGE);

        assertTrue(manager.dispatchCommand(new RemoteSupportMessage(RSCommandType.RSCmdNudge)));
        // poll returns null after 5 s, so a missing event fails with a NullPointerException rather
        // than an assertion message.
        assertEquals(app.getString(com.ixnevan.sdk.screensharing.R.string.tv_rs_nudge_notification_title),
                events.poll(5, TimeUnit.SECONDS).getString(EventParam.EP_RS_INFO_MESSAGE));

        RemoteSupportMessage open = new RemoteSupportMessage(RSCommandType.RSCmdOpenUri);
        open.put(RSCommandType.UrlParam.url, "https://example.org/help");
        assertTrue(manager.dispatchCommand(open));
        // Robolectric records the started activity instead of opening it.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.org/help", started.getDataString());
    }

    @Test
    public void chatMessagesGoBothWays() throws Exception {
        start(ModuleType.Chat, null);
        EventHub.getInstance().addListener(eventListener, EventHub.EventType.EVENT_CHAT_MESSAGE_RECEIVED);
        StreamCommand incoming = new StreamCommand(CommandContext.TVCmdChat);
        incoming.put(CommandContext.ChatField.Message, "Hello from support");
        // Chat arrives as a TV command, not an RS message, so it goes through dispatchTvCommand.
        // The reply is read from tvSent.
        assertTrue(manager.dispatchTvCommand(incoming));
        assertEquals("Hello from support", events.poll(5, TimeUnit.SECONDS).getString(EventParam.EP_CHAT_MESSAGE));

        EventProperties typed = new EventProperties();
        typed.putInt(EventParam.EP_CHAT_MESSAGE_TYPE, 1);
        typed.putString(EventParam.EP_CHAT_MESSAGE, "Thanks");
        // The outgoing message is triggered through the hub. The module must answer with a
        // TVCmdChat carrying the text.
        EventHub.getInstance().dispatchEvent(EventHub.EventType.EVENT_CHAT_SEND_MESSAGE, typed);
        StreamCommand out = tvSent.poll(5, TimeUnit.SECONDS);
        assertEquals(CommandContext.TVCmdChat, out.getCommandContext());
        assertEquals("Thanks", out.getStringField(CommandContext.ChatField.Message).payload);
    }

    @Test
    public void appsAreListedAndTheHostAppIsNotRemoved() throws Exception {
        start(ModuleType.Apps, new AppsModule());
        assertTrue(manager.dispatchCommand(new RemoteSupportMessage(RSCommandType.RSCmdGetInstalledApps)));
        RemoteSupportMessage list = next(RSCommandType.RSCmdGetInstalledAppsResponse);
        assertEquals(1, list.getIntField(RSCommandType.ResultDataParam.result).value);
        assertTrue(new JSONObject(list.getStringField(RSCommandType.ResultDataParam.data).payload).has(app.getPackageName()));

        RemoteSupportMessage remove = new RemoteSupportMessage(RSCommandType.RSCmdRemoveApp);
        // The host app's own package is the one removal must refuse.
        remove.put(RSCommandType.KeyUuidParam.key, app.getPackageName());
        assertTrue(manager.dispatchCommand(remove));
        RemoteSupportMessage refused = next(RSCommandType.RSCmdRemoveAppResponse);
        assertEquals(RSCommandType.ErrorCodeParam.deniedBySelfProtection.getValue(),
                refused.getIntField(RSCommandType.DataUuidResultParam.resultCode).value);
    }

    @Test
    public void runningProcessesAreListed() throws Exception {
        start(ModuleType.Processes, new ProcessesModule());
        assertTrue(manager.dispatchCommand(new RemoteSupportMessage(RSCommandType.RSCmdGetRunningProcesses)));
        RemoteSupportMessage answer = next(RSCommandType.RSCmdGetRunningProcessesResponse);
        assertEquals(1, answer.getIntField(RSCommandType.DataResultParam.result).value);
        JSONObject processes = new JSONObject(answer.getStringField(RSCommandType.DataResultParam.data).payload);
        assertTrue(processes.has(String.valueOf(android.os.Process.myPid())));
        // After its answer the module's thread starts watching the list; the teardown waits for it.
        ObserverBase watcher = null;
        // The null check allows getStream to return nothing on early rounds. The loop waits up to
        // 500 × 10 ms and never fails by itself.
        for (int i = 0; i < 500 && (watcher == null || !watcher.isAcquired(SystemInfoType.ProcessList)); i++) {
            Thread.sleep(10);
            watcher = SubscriptionCleaner.getInstance().getMonitorManager().getStream(SystemInfoType.ProcessList);
        }
    }

    @Test
    public void systemLogLinesReachTheSupporter() throws Exception {
        start(ModuleType.SystemLogs, new SystemLogModule());
        // a line as the log reader (logcat -v threadtime) hands it on
        ObserverBase reader = SubscriptionCleaner.getInstance().getMonitorManager().getStream(SystemInfoType.SystemLogs);
        reader.notifyListeners(SystemInfoType.SystemLogs, new StringDataValue("05-14 10:01:02.345  1234  1240 W Battery: low"), true);
        // The line reaches the module asynchronously, so updates are requested up to 500 times, 10
        // ms apart. An update without the line is a normal answer.
        for (int i = 0; i < 500; i++) {
            assertTrue(manager.dispatchCommand(new RemoteSupportMessage(RSCommandType.RSCmdGetSystemLogUpdate)));
            RemoteSupportMessage update = next(RSCommandType.RSCmdSystemLogUpdate);
            String log = update.getStringField(RSCommandType.LogDataParam.LogData).payload;
            if (log != null && log.contains("Battery: low")) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("log line not sent");
    }

    @Test
    public void wifiConfigurationIsAddedAndListed() throws Exception {
        start(ModuleType.WifiConfiguration, new WifiConfigurationModule());
        // One PSK network. The encryption type is sent as its code, and the same code must come
        // back when the configurations are listed.
        RemoteSupportMessage add = wifi(FeatureCode.MWC_ADD_WIFI_CONFIGURATION, new JSONArray().put(new JSONObject()
                .put("MWC_SSID", "Office").put("MWC_ENCRYPTION_TYPE", FeatureCode.MWC_WPA_WPA2_PSK.getCode())
                .put("MWC_PASSWORD", "secret-key")).toString());
        assertEquals(1, add.getIntField(RSCommandType.ResponseParam.result).value);

        RemoteSupportMessage get = wifi(FeatureCode.MWC_GET_WIFI_CONFIGURATIONS, null);
        // The first listed configuration must be the one just added.
        JSONObject office = new JSONArray(get.getStringField(RSCommandType.ResponseParam.data).payload).getJSONObject(0);
        assertEquals("Office", office.getString("MWC_SSID"));
        assertEquals(FeatureCode.MWC_WPA_WPA2_PSK.getCode(), office.getInt("MWC_ENCRYPTION_TYPE"));
    }

    @Test
    public void monitoringSendsTheBatteryLevel() throws Exception {
        start(ModuleType.Monitoring, null, FeatureCode.MM_BATTERYLEVEL.getCode());
        // Sticky, so a receiver registered during subscription still gets it. Level 45 of scale
        // 100 gives 0.45.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 100));
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject data = new JSONArray(next(RSCommandType.RSCmdMonitorData).getStringField(RSCommandType.DataParam.data).payload)
                .getJSONObject(0);
        assertEquals(SystemInfoType.BatteryLevel.getCode(), data.getInt("monitor"));
        assertEquals(0.45, data.getDouble("value"), 1e-6);

        // Request-all repeats the last stored value, 0.45, without a new broadcast.
        assertTrue(manager.dispatchCommand(new RemoteSupportMessage(RSCommandType.RSCmdRequestAllLastMonitorData)));
        assertEquals(0.45, new JSONArray(next(RSCommandType.RSCmdMonitorData).getStringField(RSCommandType.DataParam.data).payload)
                .getJSONObject(0).getDouble("value"), 1e-6);
    }

    @Test
    public void screenshotTakenOnTheDeviceIsSent() throws Exception {
        // External storage must report mounted for the screenshot file to be written and picked
        // up.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start(ModuleType.Screenshot, new ScreenshotModule());
        // The request comes before the file exists. The answer follows only after the watcher
        // report below.
        assertTrue(manager.dispatchCommand(new RemoteSupportMessage(RSCommandType.RSCmdRequestScreenshot)));
        File shot = new File(Environment.getExternalStorageDirectory(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            // A 300 × 200 image, so the answer's width must be 300.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // the path as the screenshot folder watcher reports it
        ObserverBase watcher = SubscriptionCleaner.getInstance().getMonitorManager().getStream(SystemInfoType.Screenshot);
        watcher.notifyListeners(SystemInfoType.Screenshot, new StringDataValue(shot.getAbsolutePath()));
        RemoteSupportMessage answer = next(RSCommandType.RSCmdScreenshotResponse);
        assertEquals(1, answer.getIntField(RSCommandType.ImageParam.Result).value);
        assertEquals(300, answer.getIntField(RSCommandType.ImageParam.Width).value);
        assertTrue(answer.getBytesField(RSCommandType.ImageParam.Data).payload.length > 0);
    }

    /** The supporter's subscription of one module (and, if given, its feature request), ending with it started. */
    private void start(ModuleType type, RemoteSupportModule behindLicenceMask, Integer... features) throws Exception {
        // Added before the subscription, so the subscription can find the module.
        if (behindLicenceMask != null) {
            manager.addModule(behindLicenceMask);
        }
        // Sender and config are replaced on every start. Both queues collect everything the
        // manager sends.
        manager.setSender(new SessionListener() {
            @Override public void onSessionOpened(RemoteSupportMessage m, ScreenSharingTypes.StreamType t) { rsSent.add(m); }
            @Override public void onSessionClosed(RemoteSupportMessage m, ScreenSharingTypes.StreamType t) { rsSent.add(m); }
        });
        manager.setConfig(new ScreenSharingListener2() {
            @Override public void onReset(StreamCommand c) { tvSent.add(c); }
            @Override public void onUpdate(StreamCommand c, ScreenSharingTypes.StreamType t) { tvSent.add(c); }
        });
        RemoteSupportMessage subscribe = new RemoteSupportMessage(RSCommandType.RSCmdSubscribeModules);
        subscribe.putList(ModuleFlagsParam.ModuleTypes, new ArrayList<>(Arrays.asList(type.getValue())), PrimitiveSerializers.INTEGER);
        subscribe.putList(ModuleFlagsParam.ModuleFeatureFlags, new ArrayList<>(Arrays.asList(3L)), PrimitiveSerializers.LONG);
        manager.dispatchCommand(subscribe);
        next(RSCommandType.RSCmdSubscribeModulesResponse);
        // Only modules given feature codes go through the request step, between subscription and
        // confirmation.
        if (features.length > 0) {
            RemoteSupportMessage request = new RemoteSupportMessage(RSCommandType.RSCmdRequestProvidedFeatures);
            request.put(ModuleParam.ModuleType, type.getValue());
            request.putList(ModuleParam.ProvidedFeatures, Arrays.asList(features), PrimitiveSerializers.INTEGER);
            manager.dispatchCommand(request);
            next(RSCommandType.RSCmdRequestProvidedFeaturesResponse);
        }
        RemoteSupportMessage confirmed = new RemoteSupportMessage(RSCommandType.RSCmdSubscribeModulesConfirmed);
        confirmed.putList(ModuleTypesOnlyParam.ModuleTypes, Arrays.asList(type.getValue()), PrimitiveSerializers.INTEGER);
        manager.dispatchCommand(confirmed);
        // The confirmation must answer with exactly one state, started, for the one module
        // subscribed.
        assertEquals(Arrays.asList(ModuleState.started.getValue()),
                next(RSCommandType.RSCmdSubscribeModulesConfirmedResponse).getList(ModuleStatusParam.ModuleStates, PrimitiveSerializers.INTEGER));
    }

    private RemoteSupportMessage wifi(FeatureCode operation, String json) throws Exception {
        RemoteSupportMessage command = new RemoteSupportMessage(RSCommandType.RSCmdWifiConfigurationOperation);
        command.put(RSCommandType.OperationParam.operation, operation.getCode());
        command.put(RSCommandType.OperationParam.uuid, "op-" + operation.getCode());
        if (json != null) {
            command.put(RSCommandType.OperationParam.data, json);
        }
        assertTrue(manager.dispatchCommand(command));
        return next(RSCommandType.RSCmdWifiConfigurationOperationResponse);
    }

    private RemoteSupportMessage next(RSCommandType expected) throws Exception {
        // Messages are taken in send order. If nothing arrives within 5 s, m is null and reading
        // its type throws a NullPointerException.
        RemoteSupportMessage m = rsSent.poll(5, TimeUnit.SECONDS);
        assertEquals(expected, m.getRemoteType());
        return m;
    }
}
