/*
 * Tracks whether Bluetooth is on and tells the listener only when that value changes. The handler
 * is bound to the single BluetoothEnabled info type, and its monitor is a receiver for adapter
 * state-change broadcasts. onReceived polls the default adapter, while onIntent reads the state
 * carried in the broadcast. Both pass the new value through updateState, which compares it with
 * lastState before notifyListeners runs. Unregistering clears lastState, so the first value after
 * re-registration is always reported.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.IntentFilter;

import com.ixnevan.corelib.logging.Logging;

class BluetoothEnabledObserver extends ManagedResourceHandler {

	public BluetoothEnabledObserver(MessageListener listener) {

		super(listener, new SystemInfoType[] {SystemInfoType.BluetoothEnabled});

	}

	@Override
	protected AbstractMonitor createMonitor() {
		return new BluetoothStateReceiver();
	}

	class BluetoothStateReceiver extends ReceiverComponent{

		/**
		 * Last value sent to listeners; null means none has been sent since creation or since the
		 * last unregistration.
		 */
		private BooleanProperty  lastState = null;


		public BluetoothStateReceiver()
		{
			super(new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

		}

		@Override
		protected void onReceived(Intent intent) {

			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

			if (adapter != null) {

				BooleanProperty newState = new BooleanProperty(adapter.isEnabled());

				if (updateState(SystemInfoType.BluetoothEnabled, newState) == true) {
					notifyListeners(SystemInfoType.BluetoothEnabled, newState);
				}
			}
		}

		@Override
		protected void onIntent(Intent intent) {

			if (intent == null)
				return;

			// A missing extra yields ERROR, which counts as disabled. Transitional states such as
			// STATE_TURNING_ON also count as disabled, so only STATE_ON gives true.
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
					BluetoothAdapter.ERROR);

			boolean isBluetoothEnabled = (state == BluetoothAdapter.STATE_ON);

			BooleanProperty bluetoothEnabledProp = new BooleanProperty(isBluetoothEnabled);
			
			if (updateState(SystemInfoType.BluetoothEnabled, bluetoothEnabledProp) == true) {
				notifyListeners(SystemInfoType.BluetoothEnabled, bluetoothEnabledProp);
			}

		}

		@Override
		protected void onUnregistered() {
			lastState=null;
		}

		// returns true when the value differs from the last reported one
		private boolean updateState(SystemInfoType type,TypedValue value)
		{
			// Starts true, so a first value (lastState null) counts as changed. An unknown type
			// also counts as changed, after it is logged.
			boolean stateChanged = true;

			switch (type)
			{
				case BluetoothEnabled:
				{
					BooleanProperty actualState = (BooleanProperty)value;

					if (null == lastState || lastState.getBooleanValue() != actualState.getBooleanValue()) {
						lastState = actualState;
					} else {
						stateChanged = false;
					}
				} break;

				default:
					Logging.error("ObserverBluetooth", "Unknown enum! " + type.getCode());
			}

			return stateChanged;
		}
	}
}
