/*
 * Runs a single screen-sharing session through a Created, Running and Stopped state machine
 * guarded by lock, so start and shutdown each take effect at most once. start either generates a
 * session id from a configuration id, reusing the stored id when the configuration id matches, or
 * takes a given session code. It then registers an InstantSupportProvider together with EventHub
 * and lifecycle listeners. Supporter connections arrive through the callback methods: a
 * confirmation dialog is shown, the allow or deny answer goes to the login handshake, and session
 * creation fills in statistics and visibility reporting. shutdown tears down the listeners,
 * widgets, capture and provider, and the end is reported either at once or after unregistration
 * completes.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.app.Application;
import android.view.View;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.incomingsessionlib.instantsupport.InstantSupportProvider;
import com.ixnevan.incomingsessionlib.instantsupport.SessionCodeGenerator;
import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.sdk.screensharing.api.TVSession;
import com.ixnevan.sdk.screensharing.api.TVSessionCallback;
import com.ixnevan.sdk.screensharing.api.TVSessionConfiguration;
import com.ixnevan.sdk.screensharing.api.TVSessionError;
import com.ixnevan.teamviewerlib.event.EventHub;
import com.ixnevan.teamviewerlib.settings.Settings;

import java.util.ArrayList;
import java.util.List;

public class ScreenSession implements InstantSupportProvider.Callback, TVSession, ChangeListener,
        LifecycleCallback
{
    private final String sdkToken;
    private final Application application;

    private final ActivityProvider activityProvider;
    private final WidgetSession sessionController;
    private final TrashWidget transport;
    private final WebsiteUrlWidget tracker;
    private final SessionServiceController screenCapture;
    private final View view;

    /**
     * Guards state and codeGenerator, which are touched both by API calls and by the generation
     * callback.
     */
    private final Object lock = new Object();
    private SessionState state = SessionState.Created;

    /**
     * Non-null only while a session id generation is pending; both result branches release it and
     * clear it.
     */
    private SessionCodeGenerator codeGenerator;
    /**
     * Non-null once registerProvider has run and until onUnregistrationResult. While it is set,
     * shutdown defers the end notification to that callback.
     */
    private InstantSupportProvider instantSupportProvider;

    /**
     * The handshake held from onLoginCreated until onLoginFinished; the dialog answers and the
     * statistics are sent through it.
     */
    private CommandSink login;

    private VisibilityInformationSender screenGrabber;

    /**
     * Set by onSessionCreated and cleared by onSessionFinished; shutdown closes it if it is still
     * set.
     */
    private SessionCallback remoteSession;
    private Dialog confirmDialog;

    /**
     * May stay null, in which case the end and error notifications are skipped.
     */
    private TVSessionCallback callback;


    ScreenSession(Application app, ActivityProvider provider, WidgetSession controller, View view,
                  TrashWidget transport, WebsiteUrlWidget tracker, String sdkToken) {

        this.application = app;
        this.activityProvider = provider;
        this.sessionController = controller;
        this.view = view;
        this.transport = transport;
        this.tracker = tracker;
        this.screenCapture = new SessionServiceController(app, activityProvider);
        this.sdkToken = sdkToken;
        // The manager learns of the session at construction, before start is called.
        ScreenSharingManager.getInstance().onSessionStarted(ScreenSession.this);
    }


    @Override
    public void setTVSessionCallback(TVSessionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void start(final TVSessionConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("TVSessionConfiguration must not be null.");
        }

        // The check and the change happen together under the lock, so repeated or concurrent start
        // calls proceed only once, and a stopped session can never be started again.
        synchronized (lock) {
            if (state != SessionState.Created) {
                return;
            }

            state = SessionState.Running;
        }

        Logging.info("ScreenSharingSDKSession", "Starting session using "
                + (configuration.getUsesConfigId()
                ? "configID " + configuration.getConfigId()
                : "session code " + configuration.getSessionCode()));

        // The capture module list is set before capture starts; shutdown resets it again.
        registerComponents(application, activityProvider);
        this.screenCapture.start();


        // Zero means no earlier session id to reuse.
        int lastSessionId = 0;

        if (configuration.getUsesConfigId()) {
            String lastConfigId =
                    Settings.getString(Settings.Scope.USER,
                            SettingsKey.P_CQS_LAST_CONFIGURATION_ID);

            // The stored session id is reused only when the stored configuration id matches. For
            // example, stored "A" with configuration "A" reuses the saved id, while configuration
            // "B" passes 0.
            if ((lastConfigId != null)
                    && (configuration.getConfigId().equals(lastConfigId))) {
                lastSessionId = Settings.getInt(Settings.Scope.USER,
                        SettingsKey.P_CQS_LAST_INSTANTSUPPORT_SESSIONID);
            }

            codeGenerator = new SessionCodeGenerator(
                    configuration.getConfigId(),
                    configuration.getSessionCodeName(),
                    configuration.getDescription(),
                    lastSessionId, new SessionCodeGenerator.GenerationCallback() {
                @Override
                public void onGenerationResult(
                        SessionCodeGenerator.GenerationResult result,
                        int id) {
                    // On success, the configuration id and the returned id are saved, so the next
                    // start with the same configuration reuses them.
                    if (result == SessionCodeGenerator.GenerationResult.Success) {
                        Settings.setString(Settings.Scope.USER,
                                SettingsKey.P_CQS_LAST_CONFIGURATION_ID,
                                configuration.getConfigId());
                        Settings.setInt(Settings.Scope.USER,
                                SettingsKey.P_CQS_LAST_INSTANTSUPPORT_SESSIONID, id);

                        // Under the lock, the provider is registered only if the session is still
                        // Running. If stop ran while generation was pending, no provider is
                        // registered, but the generator is still released.
                        synchronized (lock) {
                            if (state == SessionState.Running) {
                                registerProvider(id);
                            }
                            codeGenerator.release();
                            codeGenerator = null;
                        }
                    }
                    else {
                        synchronized (lock) {
                            codeGenerator.release();
                            codeGenerator = null;
                        }

                        Logging.info("ScreenSharingSDKSession",
                                "Session code generation failed with error " + result);
                        TvNotificationManager
                                .showToast(R.string.tv_IDS_SESSION_CODE_CREATION_FAILED);

                        // Two specific failures map to their own errors; any other failure becomes
                        // a generic generation error. The session is then stopped.
                        if (result == SessionCodeGenerator.GenerationResult.Error_InvalidConfig) {
                            notifySessionError(TVSessionError.CONFIGURATION_INVALID);
                        }
                        else if (result == SessionCodeGenerator.GenerationResult
                                .Error_ConfigNotExisting) {
                            notifySessionError(TVSessionError.CONFIGURATION_ID_NONEXISTENT);
                        }
                        else {
                            notifySessionError(TVSessionError.SERVICE_CASE_GENERATION_FAILED);
                        }

                        stop();
                    }
                }
            });

            // Generation runs asynchronously and reports through the callback above.
            codeGenerator.generate(application.getFilesDir().getAbsolutePath());
        }
        else {
            // A session-code start clears the stored ids, so a later configuration-based start
            // cannot reuse an id from an unrelated session.
            Settings.setInt(Settings.Scope.USER,
                    SettingsKey.P_CQS_LAST_INSTANTSUPPORT_SESSIONID, 0);
            Settings.setString(Settings.Scope.USER, SettingsKey.P_CQS_LAST_CONFIGURATION_ID, "");
            registerProvider(configuration.getSessionCode());
        }
    }


    @Override
    public void stop() {
        shutdown(true);
    }


    /**
     * Only a Running session is torn down. A shutdown from the keep-alive listener passes false,
     * which keeps the stored ids so a later start with the same configuration can reuse the
     * session id.
     */
    private void shutdown(boolean clearLastSession) {
        synchronized (lock) {
            if (state != SessionState.Running) {
                return;
            }
            state = SessionState.Stopped;
        }

        Logging.info("ScreenSharingSDKSession", "Stopping session");

        if (clearLastSession) {
            Settings.setInt(Settings.Scope.USER,
                    SettingsKey.P_CQS_LAST_INSTANTSUPPORT_SESSIONID, 0);
            Settings.setString(Settings.Scope.USER, SettingsKey.P_CQS_LAST_CONFIGURATION_ID, "");
        }

        synchronized (lock) {
            if (codeGenerator != null) {
                codeGenerator.cancel();
            }
        }

        if (login != null) {
            login.onStop();
        }

        if (remoteSession != null) {
            remoteSession.handleEvent(CloseReason.ByUser);
        }

        // The widgets are removed from the widget manager before they are destroyed.
        WidgetManager staticActions = WidgetManager.getInstance();
        staticActions.removePersistentWidget(sessionController);
        staticActions.removeMovingWidget(transport);
        staticActions.removeMovingWidget(tracker);

        if (sessionController != null) {
            sessionController.destroy();
        }
        if (transport != null) {
            transport.destroy();
        }
        if (tracker != null) {
            tracker.destroy();
        }

        screenCapture.stop();

        // With a provider, the end is reported by onUnregistrationResult once unregistration
        // finishes; without one, going offline and notifying happen here.
        if (instantSupportProvider != null) {
            instantSupportProvider.unregister();
        }
        else {
            KeepAliveManager.getInstance().goOffline();
            notifySessionEnd();
        }

        EventHub.getInstance().removeListener(keepAliveListener);
        EventHub.getInstance().removeListener(acceptListener);

        SessionManager.getInstance().removeLifecycleCallback(ScreenSession.this);
        activityProvider.clearListeners();
        // Undoes the module list set by registerComponents in start.
        ModuleList.reset();
    }


    public OverlayWidget2 getController() {
        return sessionController;
    }


    /**
     * Adds the lifecycle callback and both EventHub listeners, then creates the provider with this
     * object as its callback. The outcome arrives in onRegistrationResult.
     */
    private void registerProvider(int sessionId) {
        SessionManager.getInstance().addLifecycleCallback(ScreenSession.this);
        EventHub.getInstance().addListener(acceptListener,
                EventHub.EventType.EVENT_RS_SCREENGRABBING_NEEDS_CONFIRMATION);
        EventHub.getInstance()
                .addListener(keepAliveListener, EventHub.EventType.EVENT_KEEP_ALIVE_STATE_CHANGED);
        this.instantSupportProvider = InstantSupportProvider.create(sessionId, this);
    }


    /**
     * Informs the manager on the calling thread, then posts the app callback to the main executor.
     * Copying the callback into a local fixes which callback receives the notification.
     */
    private void notifySessionEnd() {
        ScreenSharingManager.getInstance().onSessionEnded();
        final TVSessionCallback cb = callback;
        if (cb != null) {
            ExecutorType.MAIN.execute(new Runnable() {
                @Override
                public void run() {
                    cb.onTVSessionEnd();
                }
            });
        }
    }


    /**
     * Posts the error to the app callback on the main executor; nothing is sent when no callback
     * is set.
     */
    private void notifySessionError(final TVSessionError error) {
        final TVSessionCallback cb = callback;
        if (cb != null) {
            ExecutorType.MAIN.execute(new Runnable() {
                @Override
                public void run() {
                    cb.onTVSessionError(error);
                }
            });
        }
    }


    /**
     * A failed registration is reported as an internal error and stops the session.
     */
    @Override
    public void onRegistrationResult(InstantSupportProvider.RegistrationResult result) {
        if (result == InstantSupportProvider.RegistrationResult.Success) {
            Logging.info("ScreenSharingSDKSession", "Successfully registered provider");
        }
        else {
            Logging.error("ScreenSharingSDKSession", "Registration failed: " + result);
            notifySessionError(TVSessionError.INTERNAL_ERROR);
            stop();
        }
    }


    /**
     * Runs for any result: it completes the path that shutdown deferred by releasing the provider,
     * going offline and reporting the end.
     */
    @Override
    public void onUnregistrationResult(InstantSupportProvider.RegistrationResult result) {
        instantSupportProvider.release();
        instantSupportProvider = null;

        KeepAliveManager.getInstance().goOffline();

        notifySessionEnd();
    }


    /**
     * Three known errors each get a toast and a matching session error; any other error gets only
     * an internal error without a toast. Every case stops the session.
     */
    @Override
    public void onError(InstantSupportProvider.InstantSupportError error, String message) {
        Logging.error("ScreenSharingSDKSession", "Session code invalid: " + error.name());

        switch (error) {
            case IDInvalid:
                TvNotificationManager
                        .showToast(R.string.tv_sdk_IDS_STATUS_MSG_NOROUTE_SessionInvalid);
                notifySessionError(TVSessionError.SESSIONCODE_INVALID);
                break;
            case Expired:
                TvNotificationManager
                        .showToast(R.string.tv_sdk_IDS_STATUS_MSG_NOROUTE_SessionExpired);
                notifySessionError(TVSessionError.SESSIONCODE_EXPIRED);
                break;
            case Closed:
                TvNotificationManager
                        .showToast(R.string.tv_sdk_IDS_STATUS_MSG_NOROUTE_SessionClosed);
                notifySessionError(TVSessionError.SESSIONCODE_CLOSED);
                break;
            default:
                notifySessionError(TVSessionError.INTERNAL_ERROR);
                break;
        }
        stop();
    }


    /**
     * Registers this object as the participant of the new handshake, which is kept for the
     * confirmation answer and statistics.
     */
    @Override
    public void onLoginCreated(CommandSink handshake) {
        this.login = handshake;
        this.login.onParticipantEvent(ScreenSession.this);
    }


    /**
     * Detaches this object from the handshake and drops it, so later dialog answers find login
     * null and only log.
     */
    @Override
    public void onLoginFinished(CommandSink handshake) {
        if (login != null) {
            login.onParticipantEvent(null);
            login = null;
        }
    }


    /**
     * Marks capture as still connected and starts visibility reporting. The cast requires
     * controller to be an IncomingRemoteSupportSession. The supporter account id is recorded only
     * while the login handshake is still held.
     */
    @Override
    public void onSessionCreated(final SessionCallback controller) {
        this.remoteSession = controller;

        screenCapture.onStillConnected();
        screenGrabber = new VisibilityInformationSender(activityProvider,
                (IncomingRemoteSupportSession) controller);

        StatisticManager statistics = controller.getListener();
        statistics.setStatistic(StatisticManager.StatisticField.SdkToken, sdkToken);
        statistics.setStatistic(StatisticManager.StatisticField.SdkSupportedAppIdentifier,
                application.getPackageName());

        if (login != null) {
            statistics
                    .setStatistic(StatisticManager.StatisticField.SupporterAccountID,
                            login.getConnectionInfo().groupId);
        }

        // removeTrackedView runs on the main executor because it touches the view.
        ExecutorType.MAIN.execute(new Runnable() {
            @Override
            public void run() {
                sessionController.removeTrackedView(view);
            }
        });
    }


    /**
     * The grabber is taken into a local and the field is cleared before unregistering. The session
     * is then stopped.
     */
    @Override
    public void onSessionFinished(SessionCallback controller) {
        final VisibilityInformationSender temp = screenGrabber;
        screenGrabber = null;

        if (temp != null) {
            temp.unregister();
        }

        remoteSession = null;

        stop();
    }


    /**
     * Shows the allow or deny dialog naming the connecting supporter. The two registered event
     * names are the same strings as the names of the public ResultCallback fields below.
     */
    @Override
    public void onSessionStart(CommandSink handshake) {
        Logging.debug("ScreenSharingSDKSession", "Confirmation requested.");

        String name = handshake.getConnectionInfo().getDisplayName();
        screenCapture.onSessionStarted(name);

        ConfirmationRegistry confirmationRegistry = DialogHolder.getDialogFactory();
        confirmDialog = confirmationRegistry.createDialog();
        confirmDialog.setTitle(R.string.tv_qs_incomingRemoteSupportConnectionTitle);
        confirmDialog.setMessage(HelperFuncs.formatString(
                R.string.tv_sdk_incomingRemoteSupportConnectionMessage, name));
        confirmDialog.setPositiveButton(R.string.tv_qs_allow);
        confirmDialog.setNegativeButton(R.string.tv_qs_deny);

        confirmationRegistry.register(ScreenSession.this, new DialogButtonEvent(
                "m_ConfirmDialogPositive",
                confirmDialog.getButtonResult(), DialogButtonEvent.ButtonType.Positive));
        confirmationRegistry.register(ScreenSession.this, new DialogButtonEvent(
                "m_ConfirmDialogNegative",
                confirmDialog.getButtonResult(), DialogButtonEvent.ButtonType.Negative));

        confirmDialog.show();
    }


    /**
     * Dismisses the confirmation dialog if it is still open when the session ends before an
     * answer.
     */
    @Override
    public void onSessionEnd(CommandSink sessionInfo) {
        final Dialog dialog = confirmDialog;
        confirmDialog = null;

        if (dialog != null) {
            dialog.dismiss();
        }
    }


    /**
     * Allow: closes the dialog, sends accept through the handshake, and keeps the session running.
     */
    public final ResultCallback m_ConfirmDialogPositive = new ResultCallback() {
        @Override
        public void onResult(Dialog sender) {
            sender.dismiss();
            screenCapture.onSessionEnded();

            if (login != null) {
                login.onSessionEvent(ConfirmationResult.CONFIRMATION_ACCEPT);
            }
            else {
                Logging.error("ScreenSharingSDKSession", "login is null");
            }
            confirmDialog = null;
        }
    };

    /**
     * Deny: sends deny through the handshake, then stops the whole session.
     */
    public final ResultCallback m_ConfirmDialogNegative = new ResultCallback() {
        @Override
        public void onResult(Dialog sender) {
            sender.dismiss();
            screenCapture.onSessionEnded();

            if (login != null) {
                login.onSessionEvent(ConfirmationResult.CONFIRMATION_DENY);
            }
            else {
                Logging.error("ScreenSharingSDKSession", "login is null");
            }
            confirmDialog = null;

            stop();
        }
    };


    /**
     * Answers each screen-grabbing confirmation event by allowing screen sharing.
     */
    private final EventListener2 acceptListener = new EventListener2() {
        @Override
        public void onEvent(EventHub.EventType eventType, EventProperties parameters) {
            Logging.info("ScreenSharingSDKSession", "Accepting screen transmission.");
            RSModuleManager.getInstance().allowScreenSharing();
        }
    };

    /**
     * Only the Offline state acts. It shuts down with the stored ids kept and shows a
     * reconnect-failed toast.
     */
    private final EventListener2 keepAliveListener = new EventListener2() {
        @Override
        public void onEvent(EventHub.EventType eventType, EventProperties parameters) {
            KeepAliveManager.KeepAliveState keepAliveState =
                    (KeepAliveManager.KeepAliveState) parameters.getEnumValue(EventParam.EP_ONLINE_STATE);

            if (keepAliveState == KeepAliveManager.KeepAliveState.Offline) {
                shutdown(false);
                TvNotificationManager.showToast(R.string.tv_errorMessage_SdkReconnectFailed);
            }
        }
    };


    /**
     * Installs a single capture method, remote-control screen sharing, as the module list.
     */
    private static void registerComponents(Application app, ActivityProvider provider) {
        List<CaptureMethod> list = new ArrayList<>(1);
        list.add(new RemoteControlScreenShare(app, provider));
        ModuleList.setModules(list);
    }


    /**
     * States only move forward, from Created to Running to Stopped.
     */
    enum SessionState {
        Created,
        Running,
        Stopped
    }
}
