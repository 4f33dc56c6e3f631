/*
 * Abstract event value base; subclasses must live in this package.
 */
package com.ixnevan.sdk.screensharing.internal;

public abstract class EventValue {
	EventValue() {
	}
}
