package com.ixnevan.sdk.screensharing.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Keeps a broadcast receiver registered from onStart until onStop.
 */
public abstract class ReceiverComponent extends AbstractMonitor
{
	private IntentFilter filter;
	private BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			ReceiverComponent.this.onIntent(intent);
		}
	};
	
	public ReceiverComponent(IntentFilter filter)
	{
		this.filter = filter;
	}

	@Override
	protected final void onStart()
	{
		// registerReceiver returns the current sticky intent or null, and that value goes to
		// onReceived.
		onReceived(ContextHelper.getContext().registerReceiver(receiver, filter));
	}
	
	@Override
	protected final void onStop()
	{
		// Unregistering a receiver that was never registered throws, so onStop must only follow
		// onStart.
		ContextHelper.getContext().unregisterReceiver(receiver);
		onUnregistered();
    }
	
	@Override
	protected final void onDestroy()
	{
		// Cleared only after stopping; a later start would register a null receiver.
		receiver = null;
		filter = null;
	}
	
	protected abstract void onReceived(Intent stickyIntent);
	
	protected abstract void onIntent(Intent intent);
	
	protected abstract void onUnregistered();
}
