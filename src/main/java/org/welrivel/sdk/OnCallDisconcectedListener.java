package org.welrivel.sdk;

import java.util.EventListener;

/**
 * Called once per disconnected call; statusCode is the SIP status code, disconnectCause a separate
 * cause value.
 */
public interface OnCallDisconcectedListener extends EventListener{

	/**
	 * onCallDisconcected is called for a disconnected call with currentCallId.
	 *  statusCode is the sip status code.
	 *
	 * @param currentCallId id of the call
	 * @param statusCode sip status code
	 * @param disconnectCause cause of the disconnect
	 */
	void onCallDisconcected(String currentCallId, int statusCode, int disconnectCause);


}
