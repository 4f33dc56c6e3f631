/*
 * Callback receiving an event hub event type together with its property data.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.teamviewerlib.event.EventHub;

public abstract interface EventListener2
{
  public abstract void onEvent(EventHub.EventType eventType, EventProperties data);
}
