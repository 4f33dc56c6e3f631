/*
 * Runs a single screen-sharing session per process through a singleton state machine.
 * createSession first checks permissions, the Android version and the network. It then moves the
 * state from Uninitialized or Idle to Initializing under a lock and starts a pool-thread worker.
 * That worker sets up the native and logging libraries on the first run, then creates and starts a
 * TVSessionInitializer. The session code reports progress back through setIdle, onSessionStarted
 * and onSessionEnded. stopSession acts according to the current phase, and every failure reaches
 * the caller through the callback on the main executor.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.sdk.screensharing.api.TVCreationError;
import com.ixnevan.sdk.screensharing.api.TVSession;
import com.ixnevan.sdk.screensharing.api.TVSessionCreationCallback;
import com.ixnevan.sdk.screensharing.api.TVSessionService;
import com.ixnevan.teamviewerlib.NativeLibTvExt;
import com.ixnevan.teamviewerlib.settings.Settings;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class ScreenSharingManager
{
	private static final ScreenSharingManager instance = new ScreenSharingManager();
	/**
	 * Guards state, session, tvSession and cancelRequested, which are written from the caller's
	 * thread, the initialization worker and session callbacks.
	 */
	private final Object lock = new Object();
	private TVSessionInitializer session;
	private TVSession tvSession;
	private State state = State.Uninitialized;
	/**
	 * Set by stopSession while the state is Initializing; the worker reads and clears it before it
	 * would create the session initializer.
	 */
	private boolean cancelRequested = false;
	/**
	 * Both checks are cached only after they pass, so a failing check runs again on every
	 * createSession call.
	 */
	private boolean permissionsChecked = false;
	private boolean sdkVersionChecked = false;

	private ScreenSharingManager()
	{
	}

	public static ScreenSharingManager getInstance()
	{
		return instance;
	}

	public void createSession(final Activity activity, String customData,
			TVSessionCreationCallback callback)
	{
		// checkPermissions never returns false; a missing permission or service throws
		// IllegalStateException out of createSession instead.
		if (!checkPermissions(activity))
		{
			return;
		}

		if (!checkSdkVersion(callback))
		{
			return;
		}

		if (!checkNetwork(callback, activity))
		{
			return;
		}

		final State currentState;
		// Reading and advancing the state under one lock lets only one caller move Uninitialized
		// or Idle to Initializing; a concurrent caller sees Initializing and gets
		// SESSION_ALREADY_RUNNING.
		synchronized (lock)
		{
			currentState = state;

			switch (currentState)
			{
				case Uninitialized :
				case Idle :
					state = State.Initializing;
					break;
				default :
					break;
			}
		}

		// Uninitialized additionally runs the library setup, while Idle goes straight to creating
		// the session initializer.
		if (currentState == State.Uninitialized)
		{
			startInitialization(true, activity, customData, callback);
		}
		else if (currentState == State.Idle)
		{
			startInitialization(false, activity, customData, callback);
		}
		else if (currentState == State.InitializationFailed)
		{
			// The state stays InitializationFailed until setIdle changes it, so createSession
			// reports INTERNAL_ERROR until then.
			notifyCreationFailed(callback, TVCreationError.INTERNAL_ERROR);
		}
		else if (currentState == State.Initializing
				|| currentState == State.SessionInitializing
				|| currentState == State.SessionRunning)
		{
			notifyCreationFailed(callback,
					TVCreationError.SESSION_ALREADY_RUNNING);
		}
		else
		{
			Logging.error("SDKApplication",
					"Application is in an undefined state.");
			notifyCreationFailed(callback, TVCreationError.INTERNAL_ERROR);
		}
	}

	public void setIdle()
	{
		synchronized (lock)
		{
			state = State.Idle;
			// Dropping the initializer here returns to a state from which createSession starts
			// again without library setup.
			session = null;
		}
	}

	public void onSessionStarted(TVSession session)
	{
		synchronized (lock)
		{
			// Hands ownership from the initializer to the running session, so stopSession now
			// stops tvSession instead of cancelling the initializer.
			state = State.SessionRunning;
			tvSession = session;
			this.session = null;
		}
	}

	public void onSessionEnded()
	{
		synchronized (lock)
		{
			state = State.Idle;
			tvSession = null;
		}
	}

	public void stopSession()
	{
		synchronized (lock)
		{
			// During library setup nothing exists yet to cancel, so only the flag is set and the
			// worker acts on it.
			if (state == State.Initializing)
			{
				cancelRequested = true;
			}
			else if (state == State.SessionInitializing)
			{
				session.cancel();
			}
			else if (state == State.SessionRunning)
			{
				tvSession.stop();
			}
			else
			{
				Logging.error("SDKApplication",
						"stopSession called in an invalid state");
			}
		}
	}

	public TVSession getSession()
	{
		return tvSession;
	}

	private boolean checkPermissions(Context context) throws IllegalStateException
	{
		if (!permissionsChecked)
		{
			String[] permissions = new String[]{
					Manifest.permission.SYSTEM_ALERT_WINDOW,
					Manifest.permission.INTERNET,
					Manifest.permission.ACCESS_WIFI_STATE,
					Manifest.permission.ACCESS_NETWORK_STATE,
					Manifest.permission.READ_PHONE_STATE,
					Manifest.permission.WAKE_LOCK};
			for (String permission : permissions) {
				if (!HelperFuncs.hasPermission(context, permission)) {
					throw new IllegalStateException("Permission " + permission + " is missing");
				}
			}

			Intent i = new Intent(context, TVSessionService.class);
			// resolveService returns null when no service matching TVSessionService is declared in
			// the manifest.
			ResolveInfo info = context.getPackageManager().resolveService(i, 0);

			if (info == null)
			{
				throw new IllegalStateException("TVSessionService not added to the app manifest.");
			}

			permissionsChecked = true;
		}

		return true;
	}

	private boolean checkSdkVersion(TVSessionCreationCallback callback)
	{
		if (!sdkVersionChecked)
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				Logging.error("SDKApplication", "Android Version too low.");
				notifyCreationFailed(callback,
						TVCreationError.DEVICE_OS_NOT_SUPPORTED);
				return false;
			}

			sdkVersionChecked = true;
		}

		return true;
	}

	private boolean checkNetwork(TVSessionCreationCallback callback, Context context)
	{
		ConnectivityManager conManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Without a ConnectivityManager the network cannot be checked, so creation proceeds as if
		// connected.
		if (conManager == null) {
			Logging.warning("SDKApplication", "Failed to retrieve ConnectivityManager.");
			return true;
		}

		NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
		if (networkInfo == null || !networkInfo.isConnected()) {
			Logging.error("SDKApplication", "Network not connected.");
			TvNotificationManager.showToast(context, R.string.tv_connectNoConnection);
			notifyCreationFailed(callback, TVCreationError.NO_NETWORK_CONNECTION);
			return false;
		}

		return true;
	}

	private void startInitialization(final boolean needsLibraryInit,
			final Activity activity, final String customData, final TVSessionCreationCallback callback)
	{
		// One lifecycle handler is shared by the widgets and the later initializer; each failure
		// path below unregisters it with clearListeners.
		final ActivityProvider activityProvider = new ApplicationLifecycleHandlerImpl(activity);
		final Application application = activity.getApplication();

		// Init main layout
		final WidgetSession widgetSession = new WidgetSession(application, activityProvider);
		widgetSession.setController(new SideContentWidget(application));

		final TrashWidget trash = new TrashWidget(application, activityProvider);
		final WebsiteUrlWidget website = new WebsiteUrlWidget(application);
		final WidgetManager widgetManager = WidgetManager.getInstance();
		widgetManager.addMovingWidget(trash);
		widgetManager.addMovingWidget(website);
		widgetManager.addPersistentWidget(widgetSession);

		widgetSession.show();
		widgetSession.allowShow();

		final WaitingView waitingView = new WaitingView(application);
		widgetSession.addTrackedView(waitingView);

		// Library setup blocks until the main thread has created the SingletonManager, so it runs
		// on a pool thread instead of the caller's thread.
		ExecutorType.CACHEDTHREADPOOL.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// With needsLibraryInit false the setup is skipped by short-circuit, so an Idle
				// start goes straight to the cancel check.
				if (!needsLibraryInit || initializeLibraries(application))
				{
					boolean startSession = true;

					synchronized (lock)
					{
						// allow user to change his mind before the
						// initialization is confirmed
						if (cancelRequested)
						{
							cancelRequested = false;
							state = State.Idle;
							startSession = false;
						}
						else
						{
							state = State.SessionInitializing;
							session = new TVSessionInitializer(application, activityProvider, customData,
									callback, widgetSession, waitingView, trash, website);
						}
					}

					if (startSession)
					{
						session.start();
					}
					else
					{
						Logging.warning("SDKApplication",
								"Initialization was cancelled by user.");
						// The overlay widgets created above are removed and destroyed, and the
						// state is already Idle, so a later createSession can start over.
						registerAndStart(widgetSession, trash, website);
						activityProvider.clearListeners();
						notifyCreationFailed(callback, TVCreationError.USER_CANCELLED);
					}
				}
				else
				{
					Logging.error("SDKApplication", "Initialization failed.");

					synchronized (lock)
					{
						state = State.InitializationFailed;
					}

					registerAndStart(widgetSession, trash, website);
					activityProvider.clearListeners();
					notifyCreationFailed(callback,
							TVCreationError.INTERNAL_ERROR);
				}
			}
		});
	}

	private void notifyCreationFailed(final TVSessionCreationCallback callback,
			final TVCreationError error)
	{
		// Failures are always delivered on the main executor, whichever thread detected them;
		// callback must not be null.
		ExecutorType.MAIN.execute(new Runnable()
		{
			@Override
			public void run()
			{
				callback.onTVSessionCreationFailed(error);
			}
		});
	}

	// removes the widgets from the widget manager and destroys them
	private void registerAndStart(OverlayWidget2... widgets)
	{
		final WidgetManager widgetManager = WidgetManager.getInstance();
		for (OverlayWidget2 view : widgets)
		{
			widgetManager.removeWidget(view);
			view.destroy();
		}
	}

	private boolean initializeLibraries(Application sdkApplication)
	{
		ContextHelper.setContext(sdkApplication);

		DialogHolder.setDialogFactory(new ConnectionHandlerFactory());

		// set log directory
		File logDir = sdkApplication.getFilesDir();
		if (logDir != null)
		{
			Logging.setLogDirectory(logDir.getAbsolutePath());
		}

		// If the native logging library is not loaded, setup stops before anything else is
		// initialized and the caller sets InitializationFailed.
		if (!Logging.nativeLoaded)
		{
			return false;
		}

		Logging.initialize(true, sdkApplication);

		Logging.info("SDKApplication", "Initialization started.");

		TvNotificationManager.setContext(sdkApplication);

		PreferenceHolder.init(sdkApplication);
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(sdkApplication));
		FeatureFlags.init();

		// init tvLib
		NativeLibTvExt.init();
		if (!NativeLibTvExt.isInitialized())
		{
			return false;
		}

		// printing logger header
		final Settings settings = Settings.getInstance();
		if (settings != null)
		{
			final String versionString = settings.getVersionString();
			final String partnerId = String.valueOf(settings.getPartnerId());
			final String appGroupIndex = String.valueOf(settings.getAppGroupIndex());
			final String beta = String.valueOf(settings.getBeta());

			// The header is still written with "invalid" when the machine id lookup throws.
			String machineId = "invalid";
			try
			{
				machineId = MachineIdHandler.getMachineId();
			}
			catch (ScreenSharingException e1)
			{
			}

			String deviceName = Settings.getDeviceName();
			// The pattern uses the 12-hour clock without an AM/PM marker, and Locale.US keeps the
			// output independent of the device locale.
			SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy '-' hh:mm:ss ", Locale.US);
			Logging.logSessionHeader(versionString, partnerId, appGroupIndex, beta, machineId,
					deviceName, formatter.format(settings.getBuildDate()),
					formatter.format(new Date(Build.TIME)));
		}

		Settings.setValue(Settings.Scope.CLIENT,
				ConfigKey.P_ADV_HIDE_ONLINESTATE_OF_TV, true);

		// initialize the singletons
		ConnectivityMonitor.getInstance();
		KeepAliveManager.getInstance();
		DialogHolder.setListener(new DialogListener()
		{
			@Override
			public void showDialog(Marker aMarker, DialogInterface.OnCancelListener aCancelListener)
			{
				Logging.info("ShowPasswordDialogInterface",
						"Should show password dialog.");
			}

			@Override
			public void closeDialog()
			{
				Logging.info("ShowPasswordDialogInterface",
						"Should close password dialog.");
			}
		});

		SingletonManager.setFactory(SdkInitCallbacks.createFactory());
		final ReentrantLock initLock = new ReentrantLock();
		final Condition initDone = initLock.newCondition();

		// the singleton manager is created on the main thread; wait here until it is done
		initLock.lock();
		ExecutorType.MAIN.execute(new Runnable()
		{
			@Override
			public void run()
			{
				initLock.lock();
				SingletonManager.getInstance();
				initDone.signal();
				initLock.unlock();
			}
		});

		try
		{
			// await() releases initLock while waiting and reacquires it before returning, so the
			// finally block unlocks exactly once on both paths.
			initDone.await();
		}
		catch (InterruptedException e)
		{
			Logging.error("SDKApplication",
					"InterruptedException during SingletonManager instance creation.");
			return false;
		}
		finally
		{
			initLock.unlock();
		}

		Logging.info("SDKApplication", "Initialization finished.");

		return true;
	}

	/**
	 * Uninitialized and Idle accept createSession; Initializing, SessionInitializing and
	 * SessionRunning reject it as already running; InitializationFailed rejects it as an internal
	 * error.
	 */
	enum State
	{
		Uninitialized, InitializationFailed, Initializing, Idle, SessionInitializing, SessionRunning
	}
}
