/*
 * Static entry point returning a fresh ObserverFactory as the StreamProvider.
 */
package com.ixnevan.sdk.screensharing.internal;

class ObserverFactories
{
  public static StreamProvider createStreamProvider()
  {
    return new ObserverFactory();
  }
}
