/*
 * Event value with no fields, carrying no data.
 */
package com.ixnevan.sdk.screensharing.internal;

public class NullValue extends EventValue
{
}
