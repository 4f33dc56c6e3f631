package com.ixnevan.sdk.screensharing.internal;

/**
 * Tag interface with no methods; used only as a type marker.
 */
public interface Marker {
	//no body!
}
