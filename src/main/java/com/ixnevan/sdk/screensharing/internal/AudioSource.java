package com.ixnevan.sdk.screensharing.internal;

/**
 * Starts disabled; only setEnabled changes that, while id and owner are fixed for the handle's
 * life.
 */
class AudioSource
{
  private final long id;
  private final AudioParams owner;
  private boolean enabled;
  
  public AudioSource(long handleId, AudioParams owner)
  {
    this.id = handleId;
    this.owner = owner;
    
    this.enabled = false;
  }
  
  public final long getId()
  {
    return this.id;
  }
  
  /**
   * Protected, so only this package and subclasses toggle the flag.
   */
  protected void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }
}
