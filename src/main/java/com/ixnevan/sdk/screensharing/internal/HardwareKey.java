/*
 * Enumerates the hardware inputs a key event can refer to.
 */
package com.ixnevan.sdk.screensharing.internal;

public enum HardwareKey {
	Unknown, Screen, ButtonBack, ButtonHome, ButtonMenu, ButtonSearch, ButtonVolUp, ButtonVolDown, ButtonPower;
}
