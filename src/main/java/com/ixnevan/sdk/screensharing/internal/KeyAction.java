package com.ixnevan.sdk.screensharing.internal;

/**
 * Whether a remote key is pressed or released.
 */
public enum KeyAction
{
  Down, Up
}
