/*
 * Watches the device's network connectivity and shows a toast when the active network drops. The
 * lazily created singleton logs the initial network state and subscribes to the EventHub started
 * and closed events. The started event registers a broadcast receiver for connectivity changes,
 * and the closed event unregisters it, so broadcasts only arrive between those two events. Each
 * broadcast is passed to onConnectivityChanged, which picks a reconnect or a connection-lost toast
 * depending on whether another network is reported. Both listeners share the connectivityReceiver
 * field, and it alone records whether a receiver is currently registered.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.teamviewerlib.event.EventHub;

public class ConnectivityMonitor
{
    private static final String TAG = "ConnectivityManager";

    /**
     * Non-null exactly while a receiver is registered with the context; both listeners check it,
     * so a repeated started or closed event does not register twice or unregister a missing
     * receiver.
     */
    private ConnectivityReceiver connectivityReceiver = null;
    /**
     * Built on the first getInstance call; later calls return the same object.
     */
    private static ConnectivityMonitor instance       = null;


    /**
     * Null when the system service is unavailable; in that case the constructor subscribes to no
     * events and the monitor never registers a receiver.
     */
    final private ConnectivityManager connectivityManager;

    /**
     * Private constructor to ensure use of static function getInstance()
     * provided.
     */
    private ConnectivityMonitor() {

        connectivityManager = (ConnectivityManager) ContextHelper.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

            Logging.fatal(TAG, " ------------------- Initial connection info ------------------- ");
            Logging.fatal(TAG, "  -");

            if (activeNetwork != null) {
                Logging.fatal(TAG, " - Networktype:  " + activeNetwork.getTypeName());
                Logging.fatal(TAG, " - Networkstate: " + activeNetwork.getState().name());
            }
            else
            {
                Logging.error(TAG, "NO NETWORK ACTIVE!");
            }

            Logging.fatal(TAG, "  -");
            Logging.fatal(TAG, "  - Prefered Network:" + connectivityManager.getNetworkPreference());

            Logging.fatal(TAG, " ------------------- Initial connection info ------------------- ");

            Logging.info(TAG, " register connectivity receiver");
            // The listener fields are already set here because instance field initializers run
            // before the constructor body. A failed subscription is only logged, so that event
            // will never toggle the receiver.
            if(!EventHub.getInstance().addListener(onTeamViewerStarted, EventHub.EventType.EVENT_TEAMVIEWER_STARTED)) {
                Logging.error(TAG, " register EventTeamViewerStarted failed");
            }

            if(!EventHub.getInstance().addListener(onTeamViewerClosed, EventHub.EventType.EVENT_TEAMVIEWER_CLOSED)) {
                Logging.error(TAG, " register TeamViewerClosed failed");
            }

        }
        else {
            Logging.error(TAG, "could not access connectivity service");
        }

    }

    /**
     * Function to access ConnectivityMonitor's singleton instance.
     *
     * @return singleton instance of ConnectivityMonitor
     */
    static public ConnectivityMonitor getInstance() {
        if (instance == null) {
            instance = new ConnectivityMonitor();
        }

        return instance;
    }

    /**
     * Registers a receiver for connectivity-change broadcasts on the context from ContextHelper,
     * unless one is already registered.
     */
    final private EventListener2 onTeamViewerStarted = new EventListener2() {
        @Override public void onEvent(EventHub.EventType eventType, EventProperties parameters) {
            Logging.info(TAG, "register connectivity receiver");
            final IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

            if (connectivityReceiver == null) {
                connectivityReceiver = new ConnectivityReceiver();
                ContextHelper.getContext().registerReceiver(connectivityReceiver, filter);
            }
        }
    };

    final private EventListener2 onTeamViewerClosed = new EventListener2() {
        @Override public void onEvent(EventHub.EventType eventType, EventProperties parameters) {
            Logging.info(TAG, "unregister connectivity receiver");

            // unregisterReceiver throws if the receiver is not registered with that context; the
            // exception is logged so it does not escape the event callback.
            try
            {
                if(connectivityReceiver!=null){
                    ContextHelper.getContext().unregisterReceiver(connectivityReceiver);
                    // Cleared so the next started event registers a fresh receiver.
                    connectivityReceiver = null;
                }

            }
            catch (Exception ex)
            {
                Logging.error(TAG, "unregister connectivity receiver failed: " + ex.getMessage());
                ex.printStackTrace();
            }
        }
    };

    /**
     * Only acts when the active network is neither connected nor connecting; connected or
     * connecting networks produce no toast. For example, Wi-Fi disconnecting with mobile data
     * reported as the other network shows the reconnect toast, and with no other network it shows
     * connection lost.
     */
    void onConnectivityChanged(NetworkInfo activeNetwork, NetworkInfo fallbackNetwork, String connectivityChangedReason)
    {
        if(activeNetwork!=null)
        {
            if(!activeNetwork.isConnectedOrConnecting())
            {
                if(fallbackNetwork != null){
                    // we have still another network, so we (re)connect with the given one!
                    TvNotificationManager.showToast(R.string.tv_message_TcpReconnectStarted);
                }else{
                    TvNotificationManager.showToast(R.string.tv_Connection_lost);
                }
            }
        }
        else
        {
            // A broadcast without network info ends here with only a log line and no toast.
            Logging.error(TAG, "onConnectivityChanged: current network is null");
        }
    }

    /**
     * Passes each connectivity broadcast on with the network it is about, the other network and
     * the reason.
     */
    private class ConnectivityReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            onConnectivityChanged((NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO),
                    (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO),
                    intent.getStringExtra(ConnectivityManager.EXTRA_REASON));
        }
    }
}
