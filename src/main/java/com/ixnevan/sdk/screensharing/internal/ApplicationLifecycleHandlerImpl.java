/*
 * Tracks the application's foreground activity and passes its lifecycle and memory events on to
 * registered listeners. The constructor registers the instance for activity and component
 * callbacks on the Application, and clearListeners removes both registrations. onActivityResumed
 * records the resumed activity and onActivityPaused clears it, so getActivity returns null between
 * a pause and the next resume. A configuration change is detected in steps: onActivityStopped
 * notes that the activity is being recreated, onConfigurationChanged notes an orientation switch,
 * and the next onActivityStarted reports it once to the configuration callbacks and resets both
 * flags.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import com.ixnevan.corelib.logging.Logging;

import java.util.concurrent.CopyOnWriteArrayList;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ApplicationLifecycleHandlerImpl implements Application.ActivityLifecycleCallbacks,
		ComponentCallbacks2, ActivityProvider
{

	private final Application application;
	private final CopyOnWriteArrayList<ActivityProvider.Callback> configChangeListeners = new CopyOnWriteArrayList<ActivityProvider.Callback>();
	private final CopyOnWriteArrayList<ActivityProvider.ActivityListener> lifecycleListeners = new CopyOnWriteArrayList<ActivityProvider.ActivityListener>();
	private Activity currentActivity;
	/**
	 * Starts with the application's orientation at construction, so only a later switch away from
	 * it counts as a change.
	 */
	private int orientation = Configuration.ORIENTATION_UNDEFINED;
	private boolean changingConfigurations = false;
	private boolean orientationChanged = false;
	private boolean trimmedMemory = false;

	public ApplicationLifecycleHandlerImpl(Activity activity)
	{
		currentActivity = activity;

		Application app = activity.getApplication();
		// The instance stays registered with the Application, together with the activity and
		// listeners it holds, until clearListeners is called.
		app.registerActivityLifecycleCallbacks(this);
		app.registerComponentCallbacks(this);

		orientation = app.getResources().getConfiguration().orientation;

		application = app;
	}

	@Override
	public void clearListeners()
	{
		application.unregisterActivityLifecycleCallbacks(this);
		application.unregisterComponentCallbacks(this);
	}

	@Override
	public void addListener(ActivityListener listener)
	{
		lifecycleListeners.add(listener);
	}

	@Override
	public void removeListener(ActivityListener listener)
	{
		lifecycleListeners.remove(listener);
	}

	@Override
	public Activity getActivity()
	{
		return currentActivity;
	}

	@Override
	public void onConfigurationChanged(Configuration configuration)
	{
		if (configuration.orientation != orientation)
		{
			orientationChanged = true;
			orientation = configuration.orientation;
		}
	}

	@Override
	public void onLowMemory()
	{

	}

	@Override
	public void onTrimMemory(int level)
	{
		// TRIM_MEMORY_UI_HIDDEN and every higher level set the flag; the next onActivityStarted
		// clears it and notifies the listeners again.
		if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
		{
			trimmedMemory = true;
			for (ActivityListener l : lifecycleListeners)
			{
				l.onResume();
			}
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState)
	{
	}

	@Override
	public void onActivityStarted(Activity activity)
	{
		if (changingConfigurations)
		{
			changingConfigurations = false;

			if (orientationChanged)
			{
				for (ActivityProvider.Callback l : configChangeListeners)
				{
					l.onFinished();
				}
			}
		}
		// Reset on every start, so an orientation switch without a preceding configuration-driven
		// stop is never reported later.
		orientationChanged = false;

		if (trimmedMemory)
		{
			trimmedMemory = false;
			for (ActivityListener l : lifecycleListeners)
			{
				l.onPause();
			}
		}
	}

	@Override
	public void onActivityResumed(Activity activity)
	{
		currentActivity = activity;

		for (ActivityListener l : lifecycleListeners)
		{
			l.onActivityCreated(activity);
		}
	}

	@Override
	public void onActivityPaused(Activity activity)
	{
		for (ActivityListener l : lifecycleListeners)
		{
			l.onActivityDestroyed(activity);
		}

		// Only the tracked activity is cleared; pausing a different one leaves the current
		// reference in place and logs an error.
		if (currentActivity == activity)
		{
			currentActivity = null;
		}
		else
		{
			Logging.error(
					"ApplicationLifecycleHandlerImpl",
							"onActivityPaused: Current activity was no registered previously!");
		}
	}

	@Override
	public void onActivityStopped(Activity activity)
	{
		if (activity.isChangingConfigurations())
		{
			changingConfigurations = true;
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState)
	{

	}

	@Override
	public void onActivityDestroyed(Activity activity)
	{
	}
}
