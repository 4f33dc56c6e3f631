/*
 * Declares an abstract base type with no members of its own.
 */
package com.ixnevan.sdk.screensharing.internal;

public abstract class ConnectionResult
{
   
}
