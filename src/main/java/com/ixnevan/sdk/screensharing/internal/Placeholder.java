package com.ixnevan.sdk.screensharing.internal;

/**
 * Empty type; CursorImageEncoder holds a field of it that is always null.
 */
final class Placeholder
{
}
