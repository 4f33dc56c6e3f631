/*
 * Handles media-button broadcasts by passing headset hook presses to a statically registered UA
 * state receiver. Nothing is handled until setService supplies one, and passing null turns
 * handling off again.
 */
package org.welrivel.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import org.welrivel.utils.Log;
import org.welrivel.voip.UAStateReceiver;

public class HeadsetButtonReceiver extends BroadcastReceiver {
    private static final String THIS_FILE = "HeadsetButtonReceiver";
    private static UAStateReceiver uaReceiver = null;

    @Override
    public void onReceive(Context context, Intent intent) {
    	Log.d(THIS_FILE, "onReceive");
    	if(uaReceiver != null){
    	   if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
               KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
               if (event != null) {
                   Log.d(THIS_FILE, "Key : " + event.getKeyCode());
               }
               // Only the key-down of the hook key is acted on, so the matching key-up does not
               // trigger a second handling.
               if (event != null 
            		   && event.getAction() == KeyEvent.ACTION_DOWN
                       && event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) {
                   if(uaReceiver.handleHeadsetButton()) {
                       // When the press was handled, lower-priority receivers of this ordered
                       // broadcast do not also act on it.
                       abortBroadcast();
                   }
               } 
           }
    	}
    }

	public static void setService(UAStateReceiver aUAReceiver){
		uaReceiver = aUAReceiver;
	}
}
